package it.dortalin.morse
