package it.dortalin.morse

// Costanti globali — impostazioni operative (usate dal segmentatore).
var glosilenziotrasmms = 5000.0           // silenzio minimo (ms) per chiudere un messaggio
var glosilenzioparolaunita = 7.0          // soglia fine parola (multipli di 1 unità)
/**
 * Used instead of the unit-based threshold while the channel unit is zero or negative.
 */
var glosilenzioparoladefaultms = 2000.0   // soglia fine parola quando l'unità è ancora incerta
var gloimpulsivomaxms = 60.0              // durata massima (ms) di un acceso con attacco impulsivo per segnalarlo come impulsivo
