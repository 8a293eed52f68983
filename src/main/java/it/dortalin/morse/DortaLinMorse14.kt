/*
 * Keeps shared state in package-level variables and flows: the channel list, the shown channel, a
 * visibility choice and the published StatoRicezione. creacanalifnz fills the list, and until then
 * aggiornavistafnz does nothing; after that, aggiornavistafnz picks a channel and publishes its
 * state. The last two functions hand text to the clipboard or a share chooser.
 */
package it.dortalin.morse

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.flow.MutableStateFlow

var glostatoricezione = MutableStateFlow(StatoRicezione())
var glocanali: List<Canale> = emptyList()
var glocanalevisibile: Canale? = null
var glovisibilita = MutableStateFlow(0)
var gloduecanali = MutableStateFlow(false)
var glocronologia = MutableStateFlow<List<VoceCronologia>>(emptyList())
val glolockcronologia = Any()
var glonomicodice = arrayOf("In attesa", "Morse", "Colpi")
var glopatternora = "dd/MM/yyyy HH:mm:ss"

fun aggiornavistafnz() {
    // Guards glocanali[0] below against an empty list.
    if (glocanali.isEmpty()) return
    // 1 takes the first non-audio channel, 2 the first audio one, and any other value the top
    // punteggio, with longer testo breaking ties; with no match it falls back to glocanali[0].
    val c = when (glovisibilita.value) {
        1    -> glocanali.firstOrNull { !it.peraudio }  // solo luce
        2    -> glocanali.firstOrNull { it.peraudio  }  // solo audio
        else -> glocanali.maxWithOrNull(compareBy({ it.punteggio }, { it.testo.length }))  // punteggio migliore, poi testo più lungo
    } ?: glocanali[0]
    glocanalevisibile    = c
    glostatoricezione.value = c.statofnz()
}
fun creacanalifnz(conluce: Boolean, conaudio: Boolean): List<Canale> {
    val l = mutableListOf<Canale>()
    if (conluce)  l.add(Canale("Luce",  peraudio = false))
    if (conaudio) l.add(Canale("Audio", peraudio = true))
    // gloduecanali becomes true only when both flags are set, and the state resets to a fresh
    // StatoRicezione.
    glocanali    = l
    glocanalevisibile = l.firstOrNull()
    gloduecanali.value = l.size > 1
    glostatoricezione.value = StatoRicezione()
    return l
}
fun puliscitestofnz() {
    glocanali.forEach { it.puliscifnz() }; glostatoricezione.value = StatoRicezione()
}
fun copiatestofnz(ctx: Context, testo: String) {
    val cm = ctx.getSystemService(ClipboardManager::class.java)
    cm.setPrimaryClip(ClipData.newPlainText("DortaLinMorse", testo))
    Toast.makeText(ctx, "Testo copiato", Toast.LENGTH_SHORT).show()
}
fun condividitestofnz(ctx: Context, testo: String) {
    ctx.startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, testo) }, "Condividi"))
}
