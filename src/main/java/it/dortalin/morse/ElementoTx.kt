/*
 * Immutable holder pairing an on/off flag with a duration and two integer bounds.
 */
package it.dortalin.morse

class ElementoTx(val acceso: Boolean, val durams: Double, val inizio: Int, val fine: Int)
