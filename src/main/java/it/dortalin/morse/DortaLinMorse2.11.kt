package it.dortalin.morse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Flag for the history dialog; setting it to false is how the dialog is closed.
 */
private var glomostracronologia = MutableStateFlow(false)
/**
 * While Unspecified, engine names that are not the best fall back to Text's default colour.
 */
private var glocoloreaccento: Color = Color.Unspecified

// Dialog listing the text read by each engine on the same audio
@Composable
fun confrontofnz() {
    val risultati by glorisultaticonfronto.collectAsState()
    modalefnz(onDismiss = { glomostraconfronto.value = false }) {
        Text("Confronto motori", color = Colori.testoprincipale, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("Stesso audio letto con ogni motore. Il migliore e' stato impostato automaticamente (per Tono ed Energia); " +
             "puoi cambiarlo in Impostazioni.", color = Colori.testonota, fontSize = 12.sp)
        val scroll = rememberScrollState()
        // Capped at 420 dp so a long result list scrolls inside the dialog instead of growing it.
        Column(
            modifier = Modifier.heightIn(max = 420.dp).verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            risultati.forEach { r ->
                Column(verticalArrangement = Arrangement.Top) {
                    // The best engine gets a suffix and the OK colour; all others share the accent
                    // colour.
                    val migliore = r.migliore
                    Text(
                        (if (migliore) "${r.nome} - migliore (impostato)" else r.nome),
                        color = if (migliore) Colori.statook else glocoloreaccento,
                        fontSize = 12.sp, fontWeight = FontWeight.Bold
                    )
                    Text(r.testo, color = Colori.testoprincipale, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
        // Clears the same flag as onDismiss, so both ways of closing behave alike.
        bottonemodalefnz("Chiudi", Colori.bottoneneutro, onClick = { glomostraconfronto.value = false })
    }
}

// Dialog showing the history
@Composable
fun cronologiafnz() {
    val context = LocalContext.current
    val cro by glocronologia.collectAsState()
    modalefnz(onDismiss = { glomostracronologia.value = false }) {
        cronologiaContent(cro, context, this)
    }
}
