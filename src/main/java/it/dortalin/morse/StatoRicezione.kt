/*
 * Immutable snapshot of reception state, where every field defaults to empty, zero or false.
 */
package it.dortalin.morse

data class StatoRicezione(
    val testo: String = "", val simboli: String = "", val codice: Int = 0,
    val wpm: Int = 0, val acceso: Boolean = false, val affidabilita: Int = 0
)
