/*
 * Immutable record of three strings; equality, hashing and copy use all three fields.
 */
package it.dortalin.morse

data class VocePermesso(
    val permesso: String,
    val etichetta: String,
    val nota: String,
)
