package it.dortalin.morse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ============================================================
// schedaimpostazionifnz
// Tre sezioni mutuamente esclusive (ricezione / trasmissione / permessi)
// e il commutatore dei 60 fps; l'indicatore di scorrimento e il blocco
// informativo restano fuori dallo scorrimento.
// ============================================================
@Composable
fun schedaimpostazionifnz() {
    val impostazioni by gloimpostazioni.collectAsState()
    // La versione dei permessi serve solo a far rileggere lo stato in composizione.
    val versionePermessi by glopermessiversione.collectAsState()
    // One shared index keeps at most one section open: 0 is RICEZIONE, 1 is TRASMISSIONE and 2 is
    // PERMESSI, so opening one closes whichever was open.
    var brano by remember { mutableIntStateOf(-1) }   // -1 = tutte le sezioni chiuse
    // La barra in basso resta esterna allo scorrimento.
    Column(Modifier.fillMaxSize()) {
        // The scroll state is created outside the scrolling column so the indicator at the bottom
        // can read it.
        val scorrimento = rememberScrollState()
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scorrimento)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Tapping the section that is already open sets brano back to -1; tapping another one
            // switches straight to it.
            fisarmonicafnz(
                "RICEZIONE", brano == 0,
                { brano = if (brano == 0) -1 else 0 }
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    rigainterruttorefnz(
                        "Grafico del segnale",
                        impostazioni.grafico
                    ) { valore ->
                        modificaimpostazionifnz { it.copy(grafico = valore) }
                    }
                    Text("Tipo di codice di partenza", fontSize = 13.sp)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The chip index is the value stored in tipocodice, so reordering this
                        // list changes the meaning of saved settings; the same holds for the other
                        // chip rows.
                        listOf("Automatico", "Morse", "Colpi").forEachIndexed { indice, nome ->
                            FilterChip(
                                selected = impostazioni.tipocodice == indice,
                                onClick = {
                                    modificaimpostazionifnz { it.copy(tipocodice = indice) }
                                    glotipocodicelive.value = indice
                                },
                                label = { Text(nome, fontSize = 13.sp) }
                            )
                        }
                    }
                    Text("Sensibilità della ricezione", fontSize = 13.sp)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        listOf("Bassa", "Media", "Alta").forEachIndexed { indice, nome ->
                            FilterChip(
                                selected = impostazioni.sensibilita == indice,
                                onClick = {
                                    modificaimpostazionifnz { it.copy(sensibilita = indice) }
                                },
                                label = { Text(nome, fontSize = 13.sp) }
                            )
                        }
                    }
                    Text("Metodo suono di partenza", fontSize = 13.sp)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        listOf("Auto", "Tono puro", "Energia").forEachIndexed { indice, nome ->
                            FilterChip(
                                selected = impostazioni.metodoaudio == indice,
                                onClick = {
                                    modificaimpostazionifnz { it.copy(metodoaudio = indice) }
                                    glometodoaudiolive.value = indice
                                },
                                label = { Text(nome, fontSize = 12.sp) }
                            )
                        }
                    }
                    selettoremotorefnz(
                        "Motore per \"Tono puro\"",
                        1, impostazioni.motoretono
                    ) { valore ->
                        modificaimpostazionifnz { it.copy(motoretono = valore) }
                    }
                    selettoremotorefnz(
                        "Motore per \"Energia\"",
                        3, impostazioni.motoreenergia
                    ) { valore ->
                        modificaimpostazionifnz { it.copy(motoreenergia = valore) }
                    }
                    // The microphone volume moves in steps of 10 between glovolumemicmin and
                    // glovolumemicmax.
                    spinnerfnz(
                        "Volume microfono di partenza (%)",
                        impostazioni.volumemic, glovolumemicmin, glovolumemicmax, 10
                    ) { valore ->
                        modificaimpostazionifnz { it.copy(volumemic = valore) }
                        // Besides the saved volume, the live microphone value is updated at once.
                        glovolumemiclive.value = valore
                    }
                    // The recording length moves in steps of 15 seconds between gloduratamin and
                    // gloduratamax.
                    spinnerfnz(
                        "Durata registrazione in memoria (secondi)",
                        impostazioni.durataregsec, gloduratamin, gloduratamax, 15
                    ) { valore ->
                        modificaimpostazionifnz { it.copy(durataregsec = valore) }
                    }
                }
            }
            fisarmonicafnz(
                "TRASMISSIONE", brano == 1,
                { brano = if (brano == 1) -1 else 1 }
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The speed moves one word per minute at a time, while the frequency below
                    // uses glofrequenzapasso.
                    spinnerfnz(
                        "Velocità di trasmissione (parole al minuto)",
                        impostazioni.velocitatx, glovelocitaminima, glovelocitamassima, 1
                    ) { valore ->
                        modificaimpostazionifnz { it.copy(velocitatx = valore) }
                    }
                    spinnerfnz(
                        "Frequenza del tono (Hz)",
                        impostazioni.frequenzatx, glofrequenzaminima, glofrequenzamassima, glofrequenzapasso
                    ) { valore ->
                        modificaimpostazionifnz { it.copy(frequenzatx = valore) }
                    }
                    Text("Segnali di servizio (AR, BT, KN, AS)", fontSize = 13.sp)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        listOf("Come segnale <AR>", "Come carattere +").forEachIndexed { indice, nome ->
                            FilterChip(
                                selected = impostazioni.segnaliservizio == indice,
                                onClick = {
                                    modificaimpostazionifnz { it.copy(segnaliservizio = indice) }
                                },
                                label = { Text(nome, fontSize = 12.sp) }
                            )
                        }
                    }
                }
            }
            // This switch sits outside every section, so it stays visible whichever one is open.
            rigainterruttorefnz(
                "Fotocamera: preferisci 60 fotogrammi al secondo",
                impostazioni.fps60
            ) { valore ->
                modificaimpostazionifnz { it.copy(fps60 = valore) }
            }
            fisarmonicafnz(
                "PERMESSI", brano == 2,
                { brano = if (brano == 2) -1 else 2 }
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    glopermessiapp.forEach { permessoapp ->
                        val accordato = remember(versionePermessi) {
                            statopermessofnz(
                                permessoapp.permesso
                            )
                        }
                        rigapermessofnz(
                            permessoapp.etichetta, permessoapp.nota, accordato,
                            remember(permessoapp) {
                                {
                                    // Its completion callback increments glopermessiversione,
                                    // which invalidates the remembered status of every permission
                                    // row, not only the one asked for.
                                    richiedipermessofnz(
                                        permessoapp.permesso,
                                        "Concedi il permesso ${permessoapp.etichetta} " +
                                                "dalle impostazioni di sistema per usare questa funzione."
                                    ) { glopermessiversione.value = glopermessiversione.value + 1 }
                                }
                            }
                        )
                    }
                    Text(
                        "I file audio e video non richiedono permessi: si scelgono con il selettore di sistema.",
                        fontSize = 11.sp, color = Colori.testonota
                    )
                }
            }
        }
        // Placed after the weighted column, the indicator and the info block take their own height
        // and the scrolling area gets the rest.
        indicatorescorrifnz(scorrimento)
        bloccoinfo001fnz()
    }
}
