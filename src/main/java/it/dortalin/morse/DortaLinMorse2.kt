package it.dortalin.morse

import android.net.Uri
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.MutableStateFlow

// Shared state flows and colour and layout values, and the
// composable that applies the dark theme.

var glosorgente = MutableStateFlow(1)
var glofileselezionato = MutableStateFlow<Uri?>(null)
var glonomefile = MutableStateFlow("")
var glotestotx = MutableStateFlow("")
var glocodicetx = MutableStateFlow(1)
var gloscelttx = MutableStateFlow(1)
var glomostracronologia = MutableStateFlow(false)
var gloaiuto = MutableStateFlow(false)
var glomostrasalvalog = MutableStateFlow(false)
var glomostrasalvapacchetto = MutableStateFlow(false)
var glocoloreaccento = Colori.accentoinfo
var glocolorefondo = Colori.sfondoprincipale
var glocolorepannello = Colori.sfondoarea
var glocolorearea = Colori.warning
/**
 * A fraction of the screen: 100 / 1000 = 0.1.
 */
var glolatoareaschermo = 100f / 1000f

/**
 * Entry 0 is empty, so the four named sources sit at indices 1 to 4, matching the default of 1 in
 * glosorgente.
 */
var glonomisorgenti = arrayOf("", "Microfono", "File audio", "Fotocamera", "File video")

@Composable
fun radicefnz() {
    // Roles not set here keep the darkColorScheme defaults.
    val colorschema = darkColorScheme(
        primary = Colori.bottoneprimario,
        onPrimary = Colori.testoprincipale,
        secondary = Colori.accentoinfo,
        onSecondary = Colori.sfondoprincipale,
        background = Colori.sfondoprincipale,
        onBackground = Colori.testoprincipale,
        surface = Colori.sfondoprincipale,
        onSurface = Colori.testoprincipale,
        surfaceVariant = Colori.sfondointestazione,
        error = Colori.statoerrore,
    )
    // App() must run inside this block to read these colours from MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = colorschema) {
        App()
    }
}
