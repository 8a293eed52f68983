package it.dortalin.morse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * File-level flags outlive this composable; a true value makes the matching view below appear.
 */
private val glomostracronologia = MutableStateFlow(false)

private val gloaiuto = MutableStateFlow(false)

private val glomostrasalvalog = MutableStateFlow(false)

private val glomostrasalvapacchetto = MutableStateFlow(false)

// ═══════════════════════════════════════════════════════════════════════════════
//  SCHERMATA
//  Struttura: intestazione + tab row + contenuto + piede firma
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
fun schermatafnz() {
    // remember keeps the tab only across recompositions, not configuration changes, so recreating
    // the activity returns to tab 0.
    var tabselezionata  by remember { mutableIntStateOf(0) }

    val avviso by gloavviso.collectAsState()

    val schermotx by glostaschermotx.collectAsState()

    val mostracronologia by glomostracronologia.collectAsState()

    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        Column(Modifier.fillMaxSize().systemBarsPadding(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            intestazionefnz()

            // TabRow con 3 schede — ogni scheda ha un'etichetta
            TabRow(selectedTabIndex = tabselezionata) {
                // Index order must match the when below and the footer check; index 2 is the
                // settings tab.
                listOf( "Ricevi", "Trasmetti", "Impostazioni").forEachIndexed { i, t ->
                    Tab(selected = tabselezionata == i, onClick = { tabselezionata = i },
                        text = {Text(t, fontSize = 13.sp)})
                }
            }

            // Area contenuto — occupa tutto lo spazio rimanente
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.TopStart) {
                // Any index other than 0 or 1 falls through to settings.
                when (tabselezionata) {
                    0    -> schedariceviefnz()
                    1    -> schedatrasmettifnz()
                    else -> schedaimpostazionifnz()
                }
            }

            // Piede firma — nascosto sulla scheda impostazioni
            if (tabselezionata != 2) piedefirmafnz()
        }

        // Modale di avviso globale
       avviso?.let { a ->
          modalefnz({ gloavviso.value = null }, containerColor = Colori.warning) {
        Text(a.testo, color = Colori.testoprincipale, fontSize = 14.sp)
          if (a.conimpostazioni) {
          // Clears the warning before opening system settings, so it is already dismissed when the
          // user returns.
          bottonemodalefnz("Apri impostazioni", Colori.accentoinfo, Colori.testosuaccento,
          { gloavviso.value = null; apriimpostazionisistemafnz() })
          }
          bottonemodalefnz("OK", Colori.bottoneprimario)
                     { gloavviso.value = null }
          }
          }

        // These are placed after the Column in the Box, so they draw above the tabs and content.
        if (mostracronologia) cronologiafnz()
        val mostraaiuto by gloaiuto.collectAsState()
        if (mostraaiuto) aiutofnz()
        val mostrasalvalog by glomostrasalvalog.collectAsState()
        if (mostrasalvalog) salvalogfnz()
        val mostrasalvapacchetto by glomostrasalvapacchetto.collectAsState()
        if (mostrasalvapacchetto) salvapacchettofnz()
        val mostraconfronto by glomostraconfronto.collectAsState()
        if (mostraconfronto) confrontofnz()

        // Overlay visivo della trasmissione (valore negativo = nessuna trasmissione in corso)
        if (schermotx >= 0) {
            // Drawn last, so it covers every other view; clickable takes all taps, so the tabs
            // underneath cannot be used while transmitting. Value 1 is lit; any other non-negative
            // value is dark.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(if (schermotx == 1) Colori.flashacceso else Colori.flashspento)
                    // Tap globale per fermare la trasmissione
                    .clickable { fermatrasmissionefnz() }
            )
        }
    }
}
