/*
 * Holds the app settings as an immutable data class whose defaults apply to any parameter left
 * out; changes are made through copies.
 */
package it.dortalin.morse

data class Impostazioni(
	val grafico: Boolean = true,
	val tipocodice: Int = 0,
	val sensibilita: Int = 1,
	val velocitatx: Int = 15,
	val frequenzatx: Int = 650,
	val segnaliservizio: Int = 0,
	val fps60: Boolean = true,
	val volumetx: Int = 60,
	val metodoaudio: Int = 0,
	val volumemic: Int = 100,
	val durataregsec: Int = 60,
	val motoretono: Int = 1,
	val motoreenergia: Int = 3
)
