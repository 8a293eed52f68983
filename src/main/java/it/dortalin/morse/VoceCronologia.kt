/*
 * Immutable record of four strings: ora, sorgente, codice and testo.
 */
package it.dortalin.morse

data class VoceCronologia(
    val ora: String,
    val sorgente: String,
    val codice: String,
    val testo: String
)
