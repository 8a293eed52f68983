/*
 * Immutable value holding an id, a name, a text and a migliore flag.
 */
package it.dortalin.morse

data class RisultatoMotore(
    val id: Int,
    val nome: String,
    val testo: String,
    val migliore: Boolean
)
