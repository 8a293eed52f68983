/*
 * Immutable data class pairing a text with the conimpostazioni flag; equality compares both.
 */
package it.dortalin.morse

data class Avviso(
    val testo: String,
    val conimpostazioni: Boolean
)
