/*
 * Dark-theme palette of ARGB colors; chart, help and flash entries reuse base colors, so changing
 * a base color changes them too.
 */
package it.dortalin.morse

import androidx.compose.ui.graphics.Color

object Colori {
	val sfondoprincipale = Color(0xFF1E1E26)
	val sfondointestazione = Color(0xFF2A2A36)
	val sfondoarea = Color(0xFF16161E)
	val separatore = Color(0xFF3A3A4A)
	val bordocampo = Color(0xFF4A4A5A)
	val sfondocampo = Color(0xFF2D2D37)
	val testoprincipale = Color(0xFFC8C8D2)
	val testoinput = Color(0xFFB8DEFF)
	val accentoinfo = Color(0xFF64C8FF)
	val testonota = Color(0xFF8CC8FF)
	val statook = Color(0xFF64C864)
	val statoerrore = Color(0xFFE05555)
	val warning = Color(0xFFFFB432)
	val bottoneprimario = Color(0xFF149650)
	val bottoneneutro = Color(0xFF4A4A6A)
	
	/**
	 * Level uses accentoinfo, thresholds warning and statoerrore, on and off states statook and
	 * separatore.
	 */
	val graficolivello = accentoinfo
	val graficosogliaacc = warning
	val graficosogliaspe = statoerrore
	val graficoacceso = statook
	val graficospento = separatore
	val testoaiuto = testonota
	val flashacceso = Color.White
	val flashspento = Color.Black
	val sfondoanteprima = Color.Black
	val testosuaccento = Color.Black
	/**
	 * Alpha 0x99 is 153 of 255, a black overlay about 60% opaque.
	 */
	val velomodale = Color(0x99000000)
}
