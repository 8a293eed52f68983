package it.dortalin.morse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Schermata di trasmissione: testo, scelta del codice e dell'uscita, volume, avvio e arresto.
@Composable
fun schedatrasmettifnz() {
    val testotx by glotestotx.collectAsState()
    val codicetx by glocodicetx.collectAsState()
    val scelttx by gloscelttx.collectAsState()
    val trasmissioneattiva by glotrasmissioneattiva.collectAsState()
    val caratteretx by glocaratteretx.collectAsState()
    val impostazioni by gloimpostazioni.collectAsState()

    Column(Modifier.fillMaxSize()) {
        val scorrimento = rememberScrollState()

        // The weight lets the scrolling part take the free height, which leaves room for the
        // indicator below.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(scorrimento).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Text and choices are locked while a transmission runs, so what is shown matches what
            // is being sent.
            OutlinedTextField(value = testotx, onValueChange = { glotestotx.value = it }, modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp), enabled = !trasmissioneattiva, label = { Text("Testo da trasmettere") })

            Text("Codice", fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The stored code is the 1-based position in this list, so Morse is 1 and Colpi is
                // 2. Reordering the list changes the meaning of the stored values.
                listOf("Morse", "Colpi").forEachIndexed { indice, testo ->
                    FilterChip(selected = codicetx == indice + 1, onClick = { glocodicetx.value = indice + 1 }, label = { Text(testo) }, enabled = !trasmissioneattiva)
                }
            }

            Text("Uscita", fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The output is the 1-based position too: Suono 1, Flash 2, Schermo 3.
                listOf("Suono", "Flash", "Schermo").forEachIndexed { indice, testo ->
                    FilterChip(selected = scelttx == indice + 1, onClick = { gloscelttx.value = indice + 1 }, label = { Text(testo) }, enabled = !trasmissioneattiva)
                }
            }

            // The slider also sets the amplitude to volume / 100, so 75% gives 0.75. The value is
            // first clamped to the configured minimum and maximum.
            Text("Volume del suono: ${impostazioni.volumetx}%", fontSize = 13.sp)
            // Il cursore aggiorna subito l'ampiezza di trasmissione e salva il volume nelle impostazioni.
            Slider(
                value = impostazioni.volumetx.toFloat(),
                onValueChange = { volume ->
                    val nuovovolume = volume.toInt().coerceIn(glovolumeminimo, glovolumemassimo)
                    gloampiezzatx = nuovovolume / 100.0
                    modificaimpostazionifnz { it.copy(volumetx = nuovovolume) }
                },
                valueRange = glovolumeminimo.toFloat()..glovolumemassimo.toFloat()
            )

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Sending is only possible when idle and the text has a non-blank character. The
                // values passed are the ones collected in this composition.
                Button(onClick = { avviatrasmissionefnz(testotx, codicetx, scelttx) }, enabled = !trasmissioneattiva && testotx.isNotBlank()) { Text("Trasmetti") }
                OutlinedButton(onClick = { fermatrasmissionefnz() }, enabled = trasmissioneattiva) { Text("Stop") }
            }

            if (trasmissioneattiva) {
                val testomorse = buildAnnotatedString {
                    for (i in testotx.indices) {
                        // Both ends of the range are inclusive, and a negative first index means
                        // no character is highlighted. For example, (2, 4) highlights three
                        // characters.
                        if (i >= caratteretx.first && i <= caratteretx.second && caratteretx.first >= 0) {
                            withStyle(SpanStyle(color = Colori.testosuaccento, fontWeight = FontWeight.Bold, background = glocoloreaccento)) {
                                append(testotx[i])
                            }
                        } else {
                            append(testotx[i])
                        }
                    }
                }
                // Durante la trasmissione evidenzia i caratteri in corso di invio.
                Text(testomorse, fontSize = 20.sp, fontFamily = FontFamily.Monospace)
            }

            Text(
                "Velocità: ${impostazioni.velocitatx} parole al minuto, tono ${impostazioni.frequenzatx} Hz (si cambiano in Impostazioni).",
                fontSize = 12.sp
            )
        }

        // This indicator is given the same scroll state as the column above, so it follows that
        // column.
        indicatorescorrifnz(scorrimento)
    }
}
