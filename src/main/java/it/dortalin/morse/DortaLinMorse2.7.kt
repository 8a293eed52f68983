package it.dortalin.morse

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Source numbers run from 1 to 4. The screen starts on source 1, which is the only one that shows
 * the microphone volume.
 */
private val glosorgente = MutableStateFlow(1)
/**
 * The chosen file and its name are shared by the audio and video file sources.
 */
private val glofileselezionato = MutableStateFlow<Uri?>(null)
private val glonomefile = MutableStateFlow("")
private val glomostracronologia = MutableStateFlow(false)
private val glomostrasalvapacchetto = MutableStateFlow(false)
private val glocoloreaccento = Color(0xFF2E7DFF)
private val glocolorepannello = Color(0x1F000000)

@Composable
fun schedariceviefnz() {
    val context = LocalContext.current
    val sorgente by glosorgente.collectAsState()
    val varstatoRic by glostatoricezione.collectAsState()
    val ricezioneAttiva        by gloricezioneattiva.collectAsState()
    val filescelto           by glofileselezionato.collectAsState()
    val nomefilescelto         by glonomefile.collectAsState()
    val impostazioni   by gloimpostazioni.collectAsState()
    val avanzamento             by gloavanzamento.collectAsState()
    val fps              by glofps.collectAsState()
    val varduecanali        by gloduecanali.collectAsState()
    val visibilita             by glovisibilita.collectAsState()
    val numeroversionepermessi by glopermessiversione.collectAsState()
    // Ricalcolato ogni volta che cambia la versione dei permessi.
    val tuttiPermessi = remember(numeroversionepermessi) { tuttipermessiconcessifnz() }

    // Stati audio "vivi", modificabili durante la registrazione.
    val varmetodoaudio  by glometodoaudiolive.collectAsState()
    val livellomic            by glovolumemiclive.collectAsState()
    val capacitareg        by glocapacitareg.collectAsState()
    val varprotocollo       by glotipocodicelive.collectAsState()
    val registroattivo            by GestoreLog.statoattivo.collectAsState()

    Column(modifier = Modifier.fillMaxSize()) {
        val scrolstato = rememberScrollState()
        // weight(1f) lets this scrolling column take the height left over after the scroll
        // indicator at the bottom of the outer column.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrolstato)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The banner is shown only when the permission check fails, and tapping it opens the
            // system settings screen.
            if (!tuttiPermessi) {
                Text(
                    text = "Manca un permesso (microfono o fotocamera): microfono e fotocamera non funzioneranno. Tocca per abilitarli o aprili in Impostazioni > Permessi.",
                    color = Colori.warning,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(glocolorepannello)
                        .clickable { apriimpostazionisistemafnz() }
                        .padding(8.dp)
                )
            }

            // The four source chips are laid out two per row, numbered 1 to 4. While a reception
            // is running their state is passed in as well.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                chipsorgentefnz(1, sorgente, ricezioneAttiva, Modifier.weight(1f))
                chipsorgentefnz(2, sorgente, ricezioneAttiva, Modifier.weight(1f))
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                chipsorgentefnz(3, sorgente, ricezioneAttiva, Modifier.weight(1f))
                chipsorgentefnz(4, sorgente, ricezioneAttiva, Modifier.weight(1f))
            }

            if (sorgente == 2 || sorgente == 4) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = {
                            val tipo = if (sorgente == 2) "audio/*" else "video/*"
                            gloattivita?.cercafilefnz(arrayOf(tipo)) { uri ->
                                if (uri != null) {
                                    glofileselezionato.value = uri
                                    glonomefile.value = nomefilefnz(context, uri)
                                    // Only a video file is prepared right after being chosen. An
                                    // audio file is read when analysis starts.
                                    if (sorgente == 4) preparavideofnz(uri)
                                }
                            }
                        },
                        enabled = ricezioneAttiva == 0
                    ) { Text("Scegli da galleria") }
                    Text(text = nomefilescelto.ifEmpty { "Nessun file scelto" }, fontSize = 13.sp, maxLines = 2)
                }
            }

            // Scelta del tipo di codice, visibile con ogni sorgente.
            Text("Tipo di codice", fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The list position is the value stored in glotipocodicelive (0 Automatico, 1
                // Morse, 2 Colpi). Reordering the labels changes what each stored value means.
                // Changing it asks for a new decode.
                listOf("Automatico", "Morse", "Colpi").forEachIndexed { indice, etichetta ->
                    FilterChip(selected = varprotocollo == indice,
                        onClick = {
                            glotipocodicelive.value = indice
                            richiediridecodificafnz()
                        }, label = { Text(etichetta, fontSize = 12.sp) })
                }
            }

            // Metodo di rilevamento del suono: visibile in microfono e in file audio.
            if (sorgente == 1 || sorgente == 2) {
                Text("Metodo suono", fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // As with the code type, the position is the stored method (0 Auto, 1 Tono
                    // puro, 2 Energia), and the hint text below relies on the same numbering.
                    listOf("Auto", "Tono puro", "Energia").forEachIndexed { indice, etichetta ->
                        FilterChip(selected = varmetodoaudio == indice,
                            onClick = {
                                glometodoaudiolive.value = indice
                                richiediridecodificafnz()
                            }, label = { Text(etichetta, fontSize = 12.sp) })
                    }
                }
                Text(
                    text = when (varmetodoaudio) {
                        2 -> "Energia: legge qualunque suono (voce ta-taaa, click, ronzatore), anche con eco."
                        1 -> "Tono puro: filtro stretto, meglio per beep/fischi puliti."
                        else -> "Auto: l'app sceglie da sola. Se il testo non ha senso, prova Tono o Energia."
                    }, color = Colori.testonota, fontSize = 11.sp
                )
            }

            if (sorgente == 1) {
                Text("Volume microfono: $livellomic%", fontSize = 13.sp)
                Slider(
                    value = livellomic.toFloat(),
                    onValueChange = { glovolumemiclive.value = it.toInt().coerceIn(glovolumemicmin, glovolumemicmax) },
                    valueRange = glovolumemicmin.toFloat()..glovolumemicmax.toFloat()
                )
            }

            // Sources 2 and 4 read from a chosen file, so they can start only once a file is
            // selected. Sources 1 and 3 need no file.
            val puoiAvviare = sorgente == 1
                || sorgente == 3
                || filescelto != null
            // While a reception is running the button is always enabled, because it then acts as
            // Stop.
            val avviaHabilitato = ricezioneAttiva != 0 || puoiAvviare
            Button(
                onClick = {
                    if (ricezioneAttiva != 0) fermaricezionefnz()
                    else avviaricezionefnz(sorgente, filescelto)
                },
                enabled = avviaHabilitato, modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    when {
                        ricezioneAttiva != 0 -> "Ferma"
                        sorgente == 2 || sorgente == 4 -> "Analizza"
                        else -> "Avvia"
                    }
                )
            }

            // Progress is shown only for file sources, and only while analysis is running.
            if ((sorgente == 2 || sorgente == 4) && ricezioneAttiva != 0) {
                LinearProgressIndicator(progress = { avanzamento }, modifier = Modifier.fillMaxWidth())
            }

            // Riempimento della registrazione in memoria, solo con il microfono in ascolto.
            if (sorgente == 1 && ricezioneAttiva == 1) {
                Text(
                    "Registrazione in memoria: ${(capacitareg * 100).toInt()}%",
                    fontSize = 11.sp, color = Colori.testonota
                )
                LinearProgressIndicator(progress = { capacitareg }, modifier = Modifier.fillMaxWidth())
            }
            if (sorgente != 3) {
                OutlinedButton(
                    onClick = { salvaregistrazionefnz(context) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Salva registrazione in memoria") }
            }
            // Confronto fra i motori di decodifica, solo a ricezione ferma.
            if (ricezioneAttiva == 0) {
                OutlinedButton(
                    onClick = { confrontamotorifnz() },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Confronta i motori sulla registrazione") }
            }
            // Visibile solo quando il registro e' attivo.
            if (registroattivo) {
                OutlinedButton(
                    onClick = { glomostrasalvapacchetto.value = true },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Salva registro dei test") }
            }

            anteprimafnz(sorgente)
            // The frame rate is shown only with source 3 and only while ricezioneAttiva is 3.
            if (sorgente == 3 && ricezioneAttiva == 3) {
                Text("Fotogrammi al secondo: $fps", fontSize = 12.sp)
            }

            // Scelta di cosa mostrare quando il video ha due canali.
            if (varduecanali) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("Mostra:", fontSize = 13.sp)
                    listOf("Auto", "Luce", "Audio").forEachIndexed { indice, etichetta ->
                        FilterChip(
                            selected = visibilita == indice,
                            onClick = {
                                glovisibilita.value = indice
                                aggiornavistafnz()
                            },
                            label = { Text(etichetta, fontSize = 12.sp) }
                        )
                    }
                }
            }

            // Quattro riquadri con i dati in tempo reale: codice, velocità, segnale e affidabilità.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                indicatorefnz(
                    "Codice",
                    glonomicodice[varstatoRic.codice.coerceIn(0, 2)],
                    Modifier.weight(1f)
                )
                indicatorefnz(
                    "Velocità",
                    if (varstatoRic.wpm > 0) "${varstatoRic.wpm} p/m" else "--",
                    Modifier.weight(1f)
                )
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(glocolorepannello)
                        .padding(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Segnale", fontSize = 11.sp)
                    Box(
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(if (varstatoRic.acceso) Colori.statook else Colori.separatore)
                    )
                }
                indicatorefnz(
                    "Affidabilità",
                    when (varstatoRic.affidabilita) {
                        // Only 1 to 3 are valid levels. Any other value shows "--".
                        1 -> "Bassa"; 2 -> "Media"; 3 -> "Alta"; else -> "--"
                    },
                    Modifier.weight(1f)
                )
            }

            val simboli = varstatoRic.simboli.ifEmpty { " " }
            Text(
                text = simboli, fontFamily = FontFamily.Monospace, fontSize = 20.sp, color = glocoloreaccento
            )

            val scorri = rememberScrollState()
            // Keyed on the decoded text, so every change scrolls the box to the bottom. maxValue
            // is read when the effect runs, which can be before the new text is laid out.
            LaunchedEffect(varstatoRic.testo) { scorri.animateScrollTo(scorri.maxValue) }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(glocolorepannello)
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The placeholder is only displayed. Copy and Send read varstatoRic.testo
                // directly, so they never pick up this sentence and may pass an empty string.
                val testoVisualizzato = varstatoRic.testo.ifEmpty { "Il testo decodificato appare qui." }
                Text(
                    text = testoVisualizzato, fontFamily = FontFamily.Monospace, fontSize = 18.sp,
                    modifier = Modifier
                        .verticalScroll(scorri)
                        .fillMaxWidth()
                )
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                val padbottoni = PaddingValues(horizontal = 4.dp)
                OutlinedButton(onClick = {
                    val appunti = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    appunti.setPrimaryClip(ClipData.newPlainText("Morse", varstatoRic.testo))
                }, modifier = Modifier.weight(1f), contentPadding = padbottoni) { Text("Copia", fontSize = 11.sp) }
                OutlinedButton(onClick = {
                    val invio = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, varstatoRic.testo)
                    }
                    context.startActivity(Intent.createChooser(invio, null))
                }, modifier = Modifier.weight(1f), contentPadding = padbottoni) { Text("Invia", fontSize = 12.sp) }
                OutlinedButton(onClick = { puliscitestofnz() }, modifier = Modifier.weight(1f), contentPadding = padbottoni) { Text("Puliz.", fontSize = 11.sp) }
                OutlinedButton(onClick = { glomostracronologia.value = true }, modifier = Modifier.weight(1f), contentPadding = padbottoni) { Text("Storia", fontSize = 11.sp) }
            }

            // The chart is drawn only when the settings turn it on.
            if (impostazioni.grafico) {
                graficofnz(Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(8.dp)).background(glocolorepannello))
            }
        }
        // The indicator sits outside the scrolling column but shares its scroll state, so it stays
        // visible while the content moves.
        indicatorescorrifnz(scrolstato)
    }
}
