/*
 * Holds two immutable Double values, cx and cy, without behaviour.
 */
package it.dortalin.morse

class AreaNorm(
    val cx: Double,
    val cy: Double
)
