package it.dortalin.morse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Reading or writing value before this is assigned throws UninitializedPropertyAccessException,
 * and both close paths of the help dialog write to it.
 */
private lateinit var gloaiuto:MutableStateFlow<Boolean>

@Composable
fun rigaalfabetofnz(lettera: String, codice: String) {
    Row(
        modifier              = Modifier.fillMaxWidth().padding(vertical = 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment     = Alignment.Top
    ) {
        Text(
            text       = lettera,
            modifier   = Modifier.width(30.dp),
            color      = Colori.testoprincipale, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
        )
        Text(
            text      = codice,
            color     = Colori.testonota, fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

@Composable
fun aiutofnz()  {
    // A value of -1 means no section is open. Holding one index lets at most one section be
    // expanded at a time.
    val idxexpanded = remember { mutableIntStateOf(-1) }
    // Opens the chosen section, or closes it when it is already open
    fun togglecpfnz(i: Int) {
        idxexpanded.intValue = if (idxexpanded.intValue == i) -1 else i
    }

    // Dismissing from outside and pressing Chiudi both set the same flag, so the two ways of
    // closing behave alike.
    modalefnz(onDismiss = { gloaiuto.value = false }) {
        Text(
            text       = "Aiuto",
            color      = Colori.testoprincipale,
            fontSize   = 16.sp,
            fontWeight = FontWeight.Bold
        )

        // This one scroll state is shared with the indicator after the Column, so both follow the
        // same position.
        val scrollstate = rememberScrollState()
        Column(
            modifier            = Modifier
                .heightIn(max = 420.dp)
                .verticalScroll(scrollstate),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each section's index must be unique and match the value passed to togglecpfnz.
            fisarmonicafnz(
                title        = "Come si usa",
                isExpanded   = idxexpanded.intValue == 0,
                onToggle     = { togglecpfnz(0) }
            ) {
                Text(
                    text     = "Menu param: Lentezza, Braille, Reset, Pulisci log, Aiuto\n" +
                            "Durata: ogni morse dura 1,5s (puntino) o 4,5s (linea).\n" +
                            "Pausa tra lettere: genera fi opzionalmente (parola finisce con /)\n" +
                            "Caratteristica: 20 parole norminforom (lang it). Progressione: Aumentando indovinate aumenta velocità di avanzamento\n" +
                            "Pulsante 'Altre opzioni': Modalità Colpi, Decodificatore, Morse to audio, Metronomo, Authors\n" +
                            "Feedback: un avviso affisioso appare sotto morse se ti sei sbagliato o qualità migliore di multimedia sull'aggiunta di un personaggio o se hai raggiunto una parola",
                    color    = Colori.testoprincipale,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }
            fisarmonicafnz(
                title        = "Alfabeto Morse",
                isExpanded   = idxexpanded.intValue == 1,
                onToggle     = { togglecpfnz(1) }
            ) {
                // Only the displayed text changes. Letters are upper-cased and "." becomes "·", so
                // ".-" shows as "·-".
                alfabetomorse.forEach { (lettera, codice) ->
                    rigaalfabetofnz(lettera.uppercase(), codice.replace(".", "·"))
                }

                Text(
                    text     = "Puntino e _ trattino",
                    color    = Colori.testoaiuto,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }

            fisarmonicafnz(
                title        = "Alfabeto a colpi (tap code)",
                isExpanded   = idxexpanded.intValue == 2,
                onToggle     = { togglecpfnz(2) }
            ) {
                Text(text = "Usato dai prigionieri militari: due gruppi righe-colonne, si conta.\n" +
                        "Esempio: F = colonna 1 (o K) + riga 2: · {·} ··.\n" +
                        "Con ________________________________,…..________ gruppo: E = {.} ·",fontFamily= FontFamily.Monospace,color = Colori.testoprincipale, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), textAlign = TextAlign.Center)
            }
        }
        indicatorescorrifnz(scrollstate)
        bottonemodalefnz(
            text       = "Chiudi",
            background = Colori.bottoneneutro,
            onClick    = { gloaiuto.value = false }
        )
    }
}
