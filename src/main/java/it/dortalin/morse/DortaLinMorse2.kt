/*
 * Builds the app's Compose interface: a dark Material theme around a screen with a header, three
 * tabs (receive, transmit, settings), a footer, and overlays for help, history, engine comparison,
 * log saving and a full-screen transmit flash. State is shared through top-level MutableStateFlow
 * values. Composables read them with collectAsState and buttons write them, so a dialog opens when
 * its flag is set true and closes when it is set false. The receive and settings tabs push user
 * choices into live flows, and the settings tab also saves them through modificaimpostazionifnz.
 * The modal, accordion, spinner, chip and indicator helpers take values and callbacks and keep no
 * remembered state of their own. Inside the root Box, drawing order decides which overlay lies on
 * top.
 */
package it.dortalin.morse

import android.net.Uri
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.MutableStateFlow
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.material3.Switch

// Shared state flows and colour and layout values, and the
// composable that applies the dark theme.

var glosorgente = MutableStateFlow(1)
/**
 * Uri of the file picked for the audio or video source, or null until a pick succeeds. The receive
 * tab's start button stays disabled for sources 2 and 4 while this is null. It is written together
 * with glonomefile in the picker callback, so the two stay in step.
 */
var glofileselezionato = MutableStateFlow<Uri?>(null)
/**
 * Display name of the picked file. It starts empty, and the receive tab shows a placeholder
 * sentence while it is empty.
 */
var glonomefile = MutableStateFlow("")
/**
 * Text and two integer choices for the transmit side. They start at an empty string and 1, and no
 * code here reads or writes them.
 */
var glotestotx = MutableStateFlow("")
var glocodicetx = MutableStateFlow(1)
var glosceltatx = MutableStateFlow(1)
/**
 * Visibility flags for the history, help, log-save and package-save dialogs. schermatafnz draws
 * each dialog while its flag is true, and each dialog's close path sets the flag back to false.
 */
var glomostracronologia = MutableStateFlow(false)
var gloaiuto = MutableStateFlow(false)
var glomostrasalvalog = MutableStateFlow(false)
var glomostrasalvapacchetto = MutableStateFlow(false)
/**
 * These are plain vars set from Colori when the top-level properties initialise. They are not
 * snapshot state, so assigning them later does not recompose the composables that already read
 * them.
 */
var glocoloreaccento = Colori.accentoinfo
var glocolorefondo = Colori.sfondoprincipale
var glocolorepannello = Colori.sfondoarea
var glocolorearea = Colori.warning
/**
 * Evaluates to 0.1, a fraction written as 100 over 1000.
 */
var glolatoareaschermo = 100f / 1000f

/**
 * Index 0 is a blank placeholder so the source numbers 1 to 4 index this array directly: 1
 * microphone, 2 audio file, 3 camera, 4 video file. chipsorgentefnz looks up its label with
 * glonomisorgenti[numero].
 */
var glonomisorgenti = arrayOf("", "Microfono", "File audio", "Fotocamera", "File video")

/**
 * Root composable: it builds one dark colour scheme from Colori and runs the screen content inside
 * MaterialTheme. Components below that read MaterialTheme colours, such as TabRow, FilterChip and
 * Button, get these values.
 */
@Composable
fun radicefnz() {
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
    // The content must run inside this block to read these colours from MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = colorschema) {
        // Composable content held as a ready-made lambda and invoked inside the theme block.
        ComposableSingletonsDortaLinMorse2Kt.sfondoschermata()
    }
}

// ═══════════════════════════════════════════════════════════════════════════════
//  SCHERMATA
//  Struttura: intestazione + tab row + contenuto + piede firma
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
fun schermatafnz() {
    // Tab index 0, 1 or 2. remember keeps it across recompositions but not when this composable
    // leaves the composition.
    var tabselezionata  by remember { mutableIntStateOf(0) }

    // A non-null value opens the global warning modal. Every button in that modal writes null
    // back, which removes it.
    val avviso by gloavviso.collectAsState()

    // Transmit display state. A negative value hides the overlay, 1 paints the lit colour and any
    // other non-negative value paints the dark colour.
    val schermotx by glostaschermotx.collectAsState()

    val mostracronologia by glomostracronologia.collectAsState()

    // Children of this Box draw in order. The column is drawn first, then the warning modal, the
    // other dialogs and finally the transmit overlay, which therefore covers all the rest.
    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        // systemBarsPadding keeps the header and tabs clear of the status and navigation bars. The
        // overlays below are siblings outside this column, so they fill the whole screen.
        Column(Modifier.fillMaxSize().systemBarsPadding(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            intestazionefnz()

            // TabRow con 3 schede — ogni scheda ha un'etichetta
            TabRow(selectedTabIndex = tabselezionata) {
                // The list position is the tab index. Reordering these labels changes which tab
                // each index in the when below opens.
                listOf( "Ricevi", "Trasmetti", "Impostazioni").forEachIndexed { i, t ->
                    Tab(selected = tabselezionata == i, onClick = { tabselezionata = i },
                        text = {Text(t, fontSize = 13.sp)})
                }
            }

            // Area contenuto — occupa tutto lo spazio rimanente
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.TopStart) {
                // Any index other than 0 or 1 falls to the settings tab, so an index out of range
                // still shows something.
                when (tabselezionata) {
                    0    -> schedaricevifnz()
                    1    -> schedatrasmettifnz()
                    else -> schedaimpostazionifnz()
                }
            }

            // Piede firma — nascosto sulla scheda impostazioni
            if (tabselezionata != 2) piedefirmafnz()
        }

        // Modale di avviso globale
        avviso?.let { a ->
            modalefnz({ gloavviso.value = null }, bordo = Colori.warning) {
                // Warning body. When conimpostazioni is true an extra button clears the warning
                // and then opens the system settings.
                Text(a.testo, color = Colori.testoprincipale, fontSize = 14.sp)
                if (a.conimpostazioni) {
                    bottonemodalefnz("Apri impostazioni", Colori.accentoinfo, Colori.testosuaccento,
                        { gloavviso.value = null; apriimpostazionisistemafnz() })
                }
                // The OK button only clears the flag. Passing null as the close action to
                // modalefnz gives the back gesture the same effect.
                bottonemodalefnz("OK", Colori.bottoneprimario)
                    { gloavviso.value = null }
            }
        }

        // The history dialog's flag is collected at the top of this function, while the others are
        // collected just before their use. Every one of them is collected on each composition,
        // whatever the earlier results.
        if (mostracronologia) cronologiafnz()
        // Help is drawn after history, so if both flags are true the help panel sits on top.
        val mostraaiuto by gloaiuto.collectAsState()
        if (mostraaiuto) aiutofnz()
        val mostrasalvalog by glomostrasalvalog.collectAsState()
        if (mostrasalvalog) salvalogfnz()
        val mostrasalvapacchetto by glomostrasalvapacchetto.collectAsState()
        if (mostrasalvapacchetto) salvapacchettofnz()
        // Comparison dialog, driven by glomostraconfronto. It is drawn after the other dialogs and
        // is covered only by the transmit overlay.
        val mostraconfronto by glomostraconfronto.collectAsState()
        if (mostraconfronto) confrontofnz()

        // Overlay visivo della trasmissione (valore negativo = nessuna trasmissione in corso)
        if (schermotx >= 0) {
            // Full-screen colour flash used while transmitting. Because it is the last child and
            // is clickable, a tap anywhere stops the transmission before anything underneath can
            // react.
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

// ===================================================================
//  Intestazione
// ===================================================================
/** Carica il logo da assets/media/DortaLin.png, oppure null se manca o non si legge. */
fun caricalogofnz(ctx: Context):
        androidx.compose.ui.graphics.ImageBitmap? = try {
    // The use block closes the stream even when decoding throws. decodeStream gives null for data
    // it cannot decode, so the result is null without an exception. Any Throwable is stored in
    // gloultimoerrore before returning null.
    ctx.assets.open("media/DortaLin.png").use { st ->
        android.graphics.BitmapFactory.decodeStream(st)
    }?.asImageBitmap()
} catch (e: Throwable) { gloultimoerrore = e; null }

/**
 * Header row: an invisible spacer on the left, the centred logo and app name that open the site on
 * tap, and the help button on the right.
 */
@Composable
fun intestazionefnz() {
    // In testa all'app: logo + nome (tap per aprire il sito). Il bottone "?"
    // a destra è trasparente (senza bordo né sfondo): tap per aprire il
    // pannello guida.
    val ctx = LocalContext.current
    // remember has no key, so the asset is read once per time the header enters composition. A
    // null result is kept too, and the text fallback then stays until the header is recreated.
    val logo = remember { caricalogofnz(ctx) }
    // The spacer and the help box are both 44dp wide. That keeps the weighted middle column
    // centred on the screen.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Balances the 44dp help box on the right. Without it the logo would drift left of centre.
        androidx.compose.foundation.layout.Spacer(Modifier.size(44.dp))
        // The clip comes before clickable, so the ripple on tap follows the rounded 8dp corners.
        Column(
            modifier = Modifier.weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .clickable { aprisitofnz() },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // If the PNG could not be loaded, the brand is drawn as bold text in the accent colour
            // at the same spot.
            if (logo != null) {
                androidx.compose.foundation.Image(
                    bitmap = logo, contentDescription = "DortaLin",
                    modifier = Modifier.height(34.dp),
                    contentScale = androidx.compose.ui.layout.ContentScale.Fit
                )
            } else {
                Text("DortaLin", color = glocoloreaccento, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold)
            }
            // The app name comes from nomeappepuratofnz, resolved from the current context on each
            // recomposition.
            Text(nomeappepuratofnz(ctx), color = glocoloreaccento, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        }
        // Circular tap target for help. Setting gloaiuto to true makes schermatafnz draw aiutofnz
        // on its next recomposition.
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape)
                .clickable { gloaiuto.value = true },
            contentAlignment = Alignment.Center
        ) {
            Text("?", color = glocoloreaccento, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Generic modal: a dimming veil plus a fixed-width panel whose column hosts the caller's content.
 * chiudi is run only by the back gesture, so the caller's own buttons must close the modal
 * themselves.
 */
@Composable fun modalefnz(chiudi:()->Unit, bordo:Color?=null, contenuto:@Composable ColumnScope.()->Unit) {
    // While the modal is composed, back presses go to chiudi and do not reach the activity. If
    // several modals are composed at once, the one composed last receives them.
    BackHandler(true) { chiudi() }
    // The veil swallows every touch so nothing behind the modal reacts.
    Box(Modifier.fillMaxSize()
        .background(Colori.velomodale)
        .pointerInput(Unit){ awaitPointerEventScope{ while(true){ val ev=awaitPointerEvent(); ev.changes.forEach{ it.consume() } } } },
        contentAlignment=Alignment.Center){
        // Fixed 320dp panel. The 2dp border is added only when bordo is given. The same 12dp shape
        // is used for border and surface so their corners match.
        Surface(
            modifier = Modifier.width(320.dp)
                .let{ if(bordo!=null) it.border(2.dp,bordo,RoundedCornerShape(12.dp)) else it },
            shape=RoundedCornerShape(12.dp),
            color=glocolorepannello,
            tonalElevation=0.dp, shadowElevation=0.dp){
            // Caller content is laid out in a column with 10dp gaps, so titles, text and buttons
            // need no spacing of their own.
            Column(Modifier.padding(16.dp), verticalArrangement=Arrangement.spacedBy(10.dp), horizontalAlignment=Alignment.Start){
                contenuto()
            }
        }
    }
}

/**
 * Full-width button used inside modals. The text colour defaults to the main text colour, and
 * callers override it for light backgrounds, as the settings button in the warning modal does.
 */
@Composable fun bottonemodalefnz(
    testo:String, sfondo:Color, testocolore:Color=Colori.testoprincipale, onClick:()->Unit
){
    Button(onClick=onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = sfondo,
            contentColor = testocolore,
        ),
        modifier = Modifier.fillMaxWidth()){
        Text(testo)
    }
}

/**
 * Shows the "scroll down" hint only while the scroll position is more than 10dp from the bottom.
 */
@Composable fun indicatorescorrifnz(scroll:ScrollState){
    // 10dp converted to pixels for the current screen. At density 2.75 that is 27.5, rounded to 28
    // px.
    val sotto = with(LocalDensity.current){ 10.dp.roundToPx() }
    // With maxValue 0, when content fits, the test is 0 < -28 and false, so the hint hides. It
    // also hides once the user is within 28 px of the end.
    if(scroll.value < scroll.maxValue - sotto){
        Text("scorri v",
            color=Colori.testonota, fontSize=11.sp, textAlign=TextAlign.Center,
            modifier=Modifier.fillMaxWidth().padding(vertical=2.dp))
    }
}

// =============================================================================
// FISARMONICA RICHIUDIBILE
// Ogni blocco ha: titolo, stato aperto/chiuso, callback toggle, corpo
// =============================================================================
@Composable
fun fisarmonicafnz(
    titolo: String,
    aperta: Boolean,
    onToggle: () -> Unit,
    corpo: @Composable () -> Unit
) {
    // The clip is applied before border and background so both follow the 10dp rounded shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, Colori.separatore, RoundedCornerShape(10.dp))
            .background(glocolorepannello),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start
    ) {
        // Intestazione cliccabile
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(14.dp),
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title every pixel the arrow does not need, which pins the arrow
            // to the right edge.
            Text(
                text       = titolo,
                color      = Colori.testoprincipale,
                fontSize   = 15.sp,
                fontWeight = FontWeight.Bold,
                modifier   = Modifier.weight(1f)
            )
            // The arrow reads "v" when open and ">" when closed, and it changes only when the
            // caller's aperta changes.
            Text(
                text     = if (aperta) "v" else ">",
                color    = glocoloreaccento,
                fontSize = 11.sp
            )
        }
        // Contenuto visibile solo se aperta
        if (aperta) {
            // A 1dp divider, drawn only when open, separates the header from the body.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Colori.separatore)
            )
            Box(modifier = Modifier.padding(14.dp)) {
                corpo()
            }
        }
    }
}

/**
 * One alphabet row: a 30dp fixed-width letter column keeps every code aligned in the same vertical
 * line.
 */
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

/**
 * Help dialog with three accordion sections. At most one is open at a time, tracked by a single
 * index.
 */
@Composable
fun aiutofnz()  {
    // -1 means every section is closed. Any other value is the index of the open section.
    val idxexpanded = remember { mutableIntStateOf(-1) }
    // Opens the chosen section, or closes it when it is already open
    fun commutasezionefnz(i: Int) {
        // Tapping the open section gives -1 and closes it. Tapping another one replaces the index,
        // which implicitly closes the previous section.
        idxexpanded.intValue = if (idxexpanded.intValue == i) -1 else i
    }

    // Closing by back or by the button below sets gloaiuto to false, which removes this dialog
    // from schermatafnz.
    modalefnz(chiudi = { gloaiuto.value = false }) {
        Text(
            text       = "Aiuto",
            color      = Colori.testoprincipale,
            fontSize   = 16.sp,
            fontWeight = FontWeight.Bold
        )

        // The sections scroll inside a column capped at 420dp. The hint and the close button stay
        // outside it, so they are always visible.
        val scrollstate = rememberScrollState()
        Column(
            modifier            = Modifier
                .heightIn(max = 420.dp)
                .verticalScroll(scrollstate),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each section's index must be unique and match the value passed to commutasezionefnz.
            fisarmonicafnz(
                titolo       = "Come si usa",
                aperta       = idxexpanded.intValue == 0,
                onToggle     = { commutasezionefnz(0) }
            ) {
                // Composable content held as a ready-made lambda and invoked as the body of the
                // first section.
                ComposableSingletonsDortaLinMorse2Kt.aiutouso()
            }
            fisarmonicafnz(
                titolo       = "Alfabeto Morse",
                aperta       = idxexpanded.intValue == 1,
                onToggle     = { commutasezionefnz(1) }
            ) {
                // glomorse is destructured into pairs of letter and code. Letters are upper-cased,
                // and each "." in the code is shown as a middle dot, so ".-" appears as "·-".
                glomorse.forEach { (lettera, codice) ->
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
                titolo       = "Alfabeto a colpi (tap code)",
                aperta       = idxexpanded.intValue == 2,
                onToggle     = { commutasezionefnz(2) }
            ) {
                // Composable content held as a ready-made lambda and invoked as the body of the
                // tap-code section.
                ComposableSingletonsDortaLinMorse2Kt.tabellacolpi()
            }
        }
        // Receives the same scroll state as the section column, so the hint follows its position.
        indicatorescorrifnz(scrollstate)
        bottonemodalefnz(
            testo      = "Chiudi",
            sfondo     = Colori.bottoneneutro,
            onClick    = { gloaiuto.value = false }
        )
    }
}

/**
 * Receive tab. It shows source choice, file picking, live decoding choices, start and stop,
 * progress, live indicators, the decoded text with its actions and an optional signal graph.
 */
@Composable
fun schedaricevifnz() {
    // The context is captured for the clipboard, the share chooser, file name lookup and saving
    // the recording.
    val context = LocalContext.current
    val sorgente by glosorgente.collectAsState()
    val statoricezione by glostatoricezione.collectAsState()
    // An integer receive state where 0 means stopped. Below, 1 goes with the microphone recording
    // display and 3 with the camera frame rate display.
    val ricezioneAttiva        by gloricezioneattiva.collectAsState()
    val filescelto           by glofileselezionato.collectAsState()
    val nomefilescelto         by glonomefile.collectAsState()
    val impostazioni   by gloimpostazioni.collectAsState()
    val avanzamento             by gloavanzamento.collectAsState()
    val fps              by glofps.collectAsState()
    val duecanali        by gloduecanali.collectAsState()
    val visibilita             by glovisibilita.collectAsState()
    // A counter that is bumped when a permission result arrives. It serves only as a key that
    // forces the permission check to run again.
    val numeroversionepermessi by glopermessiversione.collectAsState()
    // Ricalcolato ogni volta che cambia la versione dei permessi.
    val tuttiPermessi = remember(numeroversionepermessi) { tuttipermessiconcessifnz() }

    // Stati audio "vivi", modificabili durante la registrazione.
    val metodoaudio  by glometodoaudiolive.collectAsState()
    val livellomic            by glovolumemiclive.collectAsState()
    val capacitareg        by glocapacitareg.collectAsState()
    val tipocodice       by glotipocodicelive.collectAsState()
    // Whether the test log is on. That decides below if the package-save button is shown.
    val registroattivo            by GestoreLog.statoattivo.collectAsState()

    // The outer column splits the tab into a weighted scrolling part and the scroll hint below it,
    // which stays fixed.
    Column(modifier = Modifier.fillMaxSize()) {
        val scrolstato = rememberScrollState()
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrolstato)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Warning banner shown when a permission is missing. Tapping it opens the system
            // settings instead of asking for the permission.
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

            // Two rows of two chips give the four sources equal width. The chips are disabled
            // while receiving, so the source cannot change mid-run.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                chipsorgentefnz(1, sorgente, ricezioneAttiva, Modifier.weight(1f))
                chipsorgentefnz(2, sorgente, ricezioneAttiva, Modifier.weight(1f))
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                chipsorgentefnz(3, sorgente, ricezioneAttiva, Modifier.weight(1f))
                chipsorgentefnz(4, sorgente, ricezioneAttiva, Modifier.weight(1f))
            }

            // The file picker appears only for the file sources, 2 for audio and 4 for video.
            if (sorgente == 2 || sorgente == 4) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Picks audio or video MIME types from the current source and calls
                    // cercafilefnz on the activity, if one is set. A null result, such as a
                    // cancelled pick, leaves the previous selection untouched.
                    OutlinedButton(
                        onClick = {
                            val tipo = if (sorgente == 2) "audio/*" else "video/*"
                            gloattivita?.cercafilefnz(arrayOf(tipo)) { uri ->
                                if (uri != null) {
                                    // The Uri and the display name are set together. For video,
                                    // preparavideofnz also runs at once with the new Uri.
                                    glofileselezionato.value = uri
                                    glonomefile.value = nomefilefnz(context, uri)
                                    if (sorgente == 4) preparavideofnz(uri)
                                }
                            }
                        },
                        enabled = ricezioneAttiva == 0
                    ) { Text("Scegli da galleria") }
                    // At most two lines of the file name are shown. Before any pick, the
                    // placeholder sentence appears.
                    Text(text = nomefilescelto.ifEmpty { "Nessun file scelto" }, fontSize = 13.sp, maxLines = 2)
                }
            }

            // Scelta del tipo di codice, visibile con ogni sorgente.
            Text("Tipo di codice", fontSize = 13.sp)
            // The list position is the value stored, with 0 automatic, 1 Morse and 2 tap code.
            // After the live flow changes, richiediridecodificafnz is called so the new choice
            // takes effect.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("Automatico", "Morse", "Colpi").forEachIndexed { indice, etichetta ->
                    FilterChip(selected = tipocodice == indice,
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
                    listOf("Auto", "Tono puro", "Energia").forEachIndexed { indice, etichetta ->
                        FilterChip(selected = metodoaudio == indice,
                            onClick = {
                                glometodoaudiolive.value = indice
                                richiediridecodificafnz()
                            }, label = { Text(etichetta, fontSize = 12.sp) })
                    }
                }
                // Explains the selected method. Any value other than 1 or 2 shows the automatic
                // explanation.
                Text(
                    text = when (metodoaudio) {
                        2 -> "Energia: legge qualunque suono (voce ta-taaa, click, ronzatore), anche con eco."
                        1 -> "Tono puro: filtro stretto, meglio per beep/fischi puliti."
                        else -> "Auto: l'app sceglie da sola. Se il testo non ha senso, prova Tono o Energia."
                    }, color = Colori.testonota, fontSize = 11.sp
                )
            }

            // The volume slider applies only to the microphone source.
            if (sorgente == 1) {
                Text("Volume microfono: $livellomic%", fontSize = 13.sp)
                // The slider's float is truncated and then clamped. With a range of 0 to 200,
                // dragging to 57.9 stores 57, and any value outside the limits snaps to the
                // nearest limit.
                Slider(
                    value = livellomic.toFloat(),
                    onValueChange = { glovolumemiclive.value = it.toInt().coerceIn(glovolumemicmin, glovolumemicmax) },
                    valueRange = glovolumemicmin.toFloat()..glovolumemicmax.toFloat()
                )
            }

            // Microphone and camera can always start. The file sources need a picked file. For
            // example, source 2 with no file gives false.
            val puoiAvviare = sorgente == 1
                || sorgente == 3
                || filescelto != null
            // While receiving, the button must stay enabled so it can act as Ferma, even if the
            // start condition no longer holds.
            val avviaAbilitato = ricezioneAttiva != 0 || puoiAvviare
            // One button toggles receiving. Any non-zero state stops it. Otherwise it starts with
            // the current source and file, which is null for microphone and camera.
            Button(
                onClick = {
                    if (ricezioneAttiva != 0) fermaricezionefnz()
                    else avviaricezionefnz(sorgente, filescelto)
                },
                enabled = avviaAbilitato, modifier = Modifier.fillMaxWidth()
            ) {
                // The label follows the same rules: Ferma while active, Analizza for files, Avvia
                // for live sources.
                Text(
                    when {
                        ricezioneAttiva != 0 -> "Ferma"
                        sorgente == 2 || sorgente == 4 -> "Analizza"
                        else -> "Avvia"
                    }
                )
            }

            // A progress bar appears only while a file is being analysed. avanzamento is passed as
            // a lambda, so it is read in the draw phase.
            if ((sorgente == 2 || sorgente == 4) && ricezioneAttiva != 0) {
                LinearProgressIndicator(progress = { avanzamento }, modifier = Modifier.fillMaxWidth())
            }

            // Riempimento della registrazione in memoria, solo con il microfono in ascolto.
            if (sorgente == 1 && ricezioneAttiva == 1) {
                // Fill level as a 0 to 1 fraction shown in percent, truncated. For example, 0.437
                // gives 43.7, shown as 43%.
                Text(
                    "Registrazione in memoria: ${(capacitareg * 100).toInt()}%",
                    fontSize = 11.sp, color = Colori.testonota
                )
                LinearProgressIndicator(progress = { capacitareg }, modifier = Modifier.fillMaxWidth())
            }
            // The save button is hidden only for the camera. With the other sources it stays
            // visible whether or not receiving is active.
            if (sorgente != 3) {
                OutlinedButton(
                    onClick = { salvaregistrazionefnz(context) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Salva registrazione in memoria") }
            }
            // Confronto fra i motori di decodifica, solo a ricezione ferma.
            if (ricezioneAttiva == 0) {
                // The engine comparison starts only when receiving is stopped. The result dialog
                // is drawn by schermatafnz when glomostraconfronto is true.
                OutlinedButton(
                    onClick = { confrontamotorifnz() },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Confronta i motori sulla registrazione") }
            }
            // Visibile solo quando il registro e' attivo.
            if (registroattivo) {
                // Opens the package-save dialog through its flag. The button appears only while
                // the test log is on.
                OutlinedButton(
                    onClick = { glomostrasalvapacchetto.value = true },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Salva registro dei test") }
            }

            // Preview for the current source, placed above the indicators.
            anteprimafnz(sorgente)
            // The frame rate shows only while the camera source is receiving in state 3.
            if (sorgente == 3 && ricezioneAttiva == 3) {
                Text("Fotogrammi al secondo: $fps", fontSize = 12.sp)
            }

            // Scelta di cosa mostrare quando il video ha due canali.
            if (duecanali) {
                // The list position is the choice, with 0 automatic, 1 light and 2 audio. It is
                // written to the live flow, and aggiornavistafnz refreshes the display right away.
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
                // coerceIn keeps the index inside 0 to 2, so glonomicodice needs only three
                // entries. For example, codice 5 shows the entry at index 2 and -1 shows index 0.
                indicatorefnz(
                    "Codice",
                    glonomicodice[statoricezione.codice.coerceIn(0, 2)],
                    Modifier.weight(1f)
                )
                // Zero or a negative speed means none has been measured yet, and "--" is shown.
                indicatorefnz(
                    "Velocità",
                    if (statoricezione.wpm > 0) "${statoricezione.wpm} p/m" else "--",
                    Modifier.weight(1f)
                )
                // The signal box is built inline and not through indicatorefnz, because its value
                // is a coloured dot rather than text.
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
                            .background(if (statoricezione.acceso) Colori.statook else Colori.separatore)
                    )
                }
                // Reliability levels 1 to 3 map to low, medium and high. Any other value shows
                // "--".
                indicatorefnz(
                    "Affidabilità",
                    when (statoricezione.affidabilita) {
                        1 -> "Bassa"; 2 -> "Media"; 3 -> "Alta"; else -> "--"
                    },
                    Modifier.weight(1f)
                )
            }

            // A single space in place of an empty string keeps the symbol line at its full text
            // height, so the layout does not jump when symbols appear.
            val simboli = statoricezione.simboli.ifEmpty { " " }
            Text(
                text = simboli, fontFamily = FontFamily.Monospace, fontSize = 20.sp, color = glocoloreaccento
            )

            // A separate scroll state for the 160dp text box, independent of the tab's own scroll.
            val scorri = rememberScrollState()
            // Keyed on the decoded text, this restarts on each change and animates to the end, so
            // the newest characters stay visible. An unchanged text does not restart it.
            LaunchedEffect(statoricezione.testo) { scorri.animateScrollTo(scorri.maxValue) }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(glocolorepannello)
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The placeholder is only displayed. Copy and Send read statoricezione.testo
                // directly, so they never pick up this sentence and may pass an empty string.
                val testoVisualizzato = statoricezione.testo.ifEmpty { "Il testo decodificato appare qui." }
                Text(
                    text = testoVisualizzato, fontFamily = FontFamily.Monospace, fontSize = 18.sp,
                    modifier = Modifier
                        .verticalScroll(scorri)
                        .fillMaxWidth()
                )
            }

            // Four equal-weight buttons with narrow 4dp padding so the labels fit in one row.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                val padbottoni = PaddingValues(horizontal = 4.dp)
                // Writes the raw decoded text to the system clipboard with the label "Morse",
                // replacing the current clip.
                OutlinedButton(onClick = {
                    val appunti = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    appunti.setPrimaryClip(ClipData.newPlainText("Morse", statoricezione.testo))
                }, modifier = Modifier.weight(1f), contentPadding = padbottoni) { Text("Copia", fontSize = 11.sp) }
                // Builds a plain-text SEND intent and wraps it in a chooser with no title, so the
                // user picks the target app on every send.
                OutlinedButton(onClick = {
                    val invio = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, statoricezione.testo)
                    }
                    context.startActivity(Intent.createChooser(invio, null))
                }, modifier = Modifier.weight(1f), contentPadding = padbottoni) { Text("Invia", fontSize = 12.sp) }
                // Clears the text through puliscitestofnz. Storia sets the flag that schermatafnz
                // uses to draw cronologiafnz.
                OutlinedButton(onClick = { puliscitestofnz() }, modifier = Modifier.weight(1f), contentPadding = padbottoni) { Text("Puliz.", fontSize = 11.sp) }
                OutlinedButton(onClick = { glomostracronologia.value = true }, modifier = Modifier.weight(1f), contentPadding = padbottoni) { Text("Storia", fontSize = 11.sp) }
            }

            // The signal graph is drawn only when the saved grafico setting is true, at a fixed
            // 140dp height.
            if (impostazioni.grafico) {
                graficofnz(Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(8.dp)).background(glocolorepannello))
            }
        }
        // The hint reads the tab's main scroll state, not the text box's state.
        indicatorescorrifnz(scrolstato)
    }
}

// ============================================================
// schedaimpostazionifnz
// Tre sezioni mutuamente esclusive (ricezione / trasmissione / permessi)
// e il commutatore dei 60 fps; l'indicatore di scorrimento e il blocco
// informativo restano fuori dallo scorrimento.
// ============================================================
@Composable
fun schedaimpostazionifnz() {
    // Saved settings. Every control below reads its value from here and writes through
    // modificaimpostazionifnz with a copy of the settings.
    val impostazioni by gloimpostazioni.collectAsState()
    // La versione dei permessi serve solo a far rileggere lo stato in composizione.
    val versionePermessi by glopermessiversione.collectAsState()
    // Only one of the three sections can be open. Tapping the open one sets -1, which closes them
    // all.
    var brano by remember { mutableIntStateOf(-1) }   // -1 = tutte le sezioni chiuse
    // La barra in basso resta esterna allo scorrimento.
    Column(Modifier.fillMaxSize()) {
        val scorrimento = rememberScrollState()
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scorrimento)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Receive section. Some controls write only the saved setting, while others also push
            // the same value into the live flow used by the receive tab.
            fisarmonicafnz(
                "RICEZIONE", brano == 0,
                { brano = if (brano == 0) -1 else 0 }
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Turning the graph on or off here shows or hides it on the receive tab at
                    // once, because that tab reads the same setting.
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
                        // This changes both the saved starting type and the live type. Unlike the
                        // receive tab, it does not request a re-decode.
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
                        // Sensitivity is saved only. There is no live flow for it among the code
                        // shown here.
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
                        // Like the code type, the starting method also becomes the live method at
                        // once.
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
                    // The recommended engine is 1 for Tono puro and 3 for Energia.
                    // selettoremotorefnz marks it in both the heading and the chip.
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
                    // Steps of 10 between the shared microphone limits. The new value is saved and
                    // also becomes the live volume, so the receive slider moves with it.
                    spinnerfnz(
                        "Volume microfono di partenza (%)",
                        impostazioni.volumemic, glovolumemicmin, glovolumemicmax, 10
                    ) { valore ->
                        modificaimpostazionifnz { it.copy(volumemic = valore) }
                        // Without this write, the receive tab's slider would keep its old value
                        // until the live volume was changed elsewhere.
                        glovolumemiclive.value = valore
                    }
                    // Recording length changes in 15-second steps between gloduratamin and
                    // gloduratamax. It is saved only.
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
                    // Speed moves in steps of 1. Frequency uses glofrequenzapasso as its step.
                    // Both are saved only.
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
                        // 0 keeps service signals as prosigns such as <AR>, and 1 writes them as
                        // the + character.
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
            // This switch sits outside the accordions, so it stays visible whichever section is
            // open.
            rigainterruttorefnz(
                "Fotocamera: preferisci 60 fotogrammi al secondo",
                impostazioni.fps60
            ) { valore ->
                modificaimpostazionifnz { it.copy(fps60 = valore) }
            }
            // Permissions section: one row per entry in glopermessiapp, each with its own status
            // dot and request action.
            fisarmonicafnz(
                "PERMESSI", brano == 2,
                { brano = if (brano == 2) -1 else 2 }
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // remember inside forEach is positional. If glopermessiapp changed order or
                    // size between compositions, the remembered values would line up with
                    // different entries.
                    glopermessiapp.forEach { permessoapp ->
                        val accordato = remember(versionePermessi) {
                            statopermessofnz(
                                permessoapp.permesso
                            )
                        }
                        // remember(permessoapp) gives the same lambda instance while the entry is
                        // unchanged, which avoids handing the row a new callback on every
                        // recomposition.
                        rigapermessofnz(
                            permessoapp.etichetta, permessoapp.nota, accordato,
                            remember(permessoapp) {
                                {
                                    // Asks for the permission. The text shown is used to send the
                                    // user to the system settings. The final callback bumps the
                                    // counter, which refreshes these rows and the receive tab's
                                    // banner.
                                    richiedipermessofnz(
                                        permessoapp.permesso,
                                        "Concedi il permesso ${permessoapp.etichetta} " +
                                                "dalle impostazioni di sistema per usare questa funzione."
                                    ) { glopermessiversione.value = glopermessiversione.value + 1 }
                                }
                            }
                        )
                    }
                    // The file sources use the system picker, so they have no row here.
                    Text(
                        "I file audio e video non richiedono permessi: si scelgono con il selettore di sistema.",
                        fontSize = 11.sp, color = Colori.testonota
                    )
                }
            }
        }
        // The scroll hint and the info block are outside the scrolling column, so they stay pinned
        // at the bottom.
        indicatorescorrifnz(scorrimento)
        bloccoinfofnz()
    }
}

/**
 * Permission row. The whole row is the tap target, and status is shown three ways: dot colour,
 * label and coloured status line.
 */
@Composable
fun rigapermessofnz(etichetta: String, nota: String, concesso: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 12dp dot, green-type when granted and error-coloured when missing, offset 2dp from the
        // top.
        Box(modifier = Modifier.padding(end = 10.dp, top = 2.dp).size(12.dp).clip(CircleShape).background(if (concesso) Colori.statook else Colori.statoerrore))
        Column(modifier = Modifier.weight(1f)) {
            Text(etichetta, color = Colori.testoprincipale, fontSize = 14.sp)
            Text(nota, color = Colori.testonota, fontSize = 11.sp)
            Text(if (concesso) "Concesso" else "Mancante - tocca per abilitare",
                color = if (concesso) Colori.statook else Colori.statoerrore, fontSize = 11.sp)
        }
    }
}

/**
 * A label and a switch. The switch shows only the value passed in, so it moves only after the
 * caller saves the new value and recomposes.
 */
@Composable
fun rigainterruttorefnz(etichetta: String, valore: Boolean, cambia: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(etichetta, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = valore, onCheckedChange = cambia)
    }
}

/**
 * Integer stepper that keeps no state. It shows valore and reports valore plus or minus passo to
 * cambia, leaving the caller to save it.
 */
@Composable
fun spinnerfnz(etichetta: String,
               valore:Int,
               minimo:Int,
               massimo:Int,
               passo:Int,
               cambia: (Int) -> Unit
){

    // Each button is enabled only if one full step stays inside the range. With value 95, step 10
    // and maximum 100, 105 > 100, so + is disabled and the value stays 95.
    val abilitatomeno= valore-passo>=minimo
    val abilitatopiu= valore+passo<=massimo

    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start  ){

        Text(etichetta, fontSize = 13.sp)
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(
                onClick = { cambia(valore-passo) },
                enabled = abilitatomeno
            ) {
                Text("-")
            }

            // A fixed 64dp width keeps the buttons still as the number of digits changes.
            Text(
                text = valore.toString(),
                modifier = Modifier.width(64.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            OutlinedButton(
                onClick = { cambia(valore+passo) },
                enabled = abilitatopiu,
            ) {
                Text("+")
            }
        }
    }
}

/**
 * Engine picker: one full-width chip per engine 1 to 5. The chip equal to valore is selected, and
 * the recommended one gets a suffix.
 */
@Composable
fun selettoremotorefnz(etichetta: String,
                       consigliato: Int,
                       valore: Int,
                       cambia: (Int) -> Unit
){
    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start  ) {

        // glonomimotori is indexed by engine number, here with consigliato, and in the loop with 1
        // to 5, so it needs entries up to index 5.
        Text("$etichetta (consigliato: ${glonomimotori[consigliato]})" , fontSize = 13.sp)

        // motori da 1 a 5
        for (k in 1..5) {
            // Only the chip whose number equals consigliato gets the suffix. With consigliato 3,
            // the third chip reads "<name> - consigliato".
            val suffissoconsigliato = if(k==consigliato) " - consigliato" else ""
            // Tapping the already selected chip calls cambia with the same value again.
            FilterChip(
                selected = valore == k,
                onClick = { cambia(k) },
                label = { Text("${glonomimotori[k]}$suffissoconsigliato", fontSize = 12.sp) },
                modifier = Modifier.fillMaxWidth()
            )
        }


    }
}

// Dialog listing the text read by each engine on the same audio
@Composable
fun confrontofnz() {
    // The comparison results are collected here. Each one gives a name, its decoded text and
    // whether it was the best.
    val risultati by glorisultaticonfronto.collectAsState()
    modalefnz(chiudi = { glomostraconfronto.value = false }) {
        Text("Confronto motori", color = Colori.testoprincipale, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // This sentence says the best engine has already been set for Tono and Energia. The dialog
        // itself only displays the results and changes no setting.
        Text("Stesso audio letto con ogni motore. Il migliore e' stato impostato automaticamente (per Tono ed Energia); " +
             "puoi cambiarlo in Impostazioni.", color = Colori.testonota, fontSize = 12.sp)
        val scroll = rememberScrollState()
        // The results scroll inside a column capped at 420dp, so a long list keeps the close
        // button reachable.
        Column(
            modifier = Modifier.heightIn(max = 420.dp).verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            risultati.forEach { r ->
                Column(verticalArrangement = Arrangement.Top) {
                    // The best result is marked in its title and drawn in the OK colour. The
                    // others use the accent colour.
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
        // Closes the dialog the same way as back, by clearing glomostraconfronto.
        bottonemodalefnz("Chiudi", Colori.bottoneneutro, onClick = { glomostraconfronto.value = false })
    }
}

// Dialog showing the history
@Composable
fun cronologiafnz() {
    // The context is passed down so the copy and share buttons of each entry can reach the
    // clipboard and the activity.
    val context = LocalContext.current
    val cro by glocronologia.collectAsState()
    // The dialog stays open until back or Chiudi clears glomostracronologia.
    modalefnz(chiudi = { glomostracronologia.value = false }) {
        contenutocronologiafnz(cro, context)
    }
}

// Chip di una sorgente di ricezione; si cambia solo a ricezione ferma.
@Composable
fun chipsorgentefnz(numero: Int, sorgente: Int, ricezioneattiva: Int, modifier: Modifier) {
    // Tapping only sets the shared source. Since enabled requires ricezioneattiva 0, a tap cannot
    // change the source while receiving.
    FilterChip(
        selected = sorgente == numero,
        onClick = { glosorgente.value = numero },
        label = { Text(glonomisorgenti[numero], fontSize = 12.sp) },
        enabled = ricezioneattiva == 0,
        modifier = modifier
    )
}

// Riquadro con un titolo piccolo e il valore sotto, come il riquadro "Segnale".
@Composable
fun indicatorefnz(titolo: String, valore: String, modifier: Modifier) {
    // The caller's modifier comes first, so a weight passed in applies before the clip, background
    // and padding.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(glocolorepannello)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(titolo, fontSize = 11.sp)
        Text(valore, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = glocoloreaccento)
    }
}

// Piede sotto Ricevi e Trasmetti: nome dell'app e versione.
@Composable
fun piedefirmafnz() {
    // The footer shows the app name and gloversione. It is rendered on the receive and transmit
    // tabs only.
    val nome = nomeappepuratofnz(LocalContext.current)
    Text(
        "$nome $gloversione", color = Colori.testonota, fontSize = 11.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    )
}

// Contenuto del dialogo della cronologia: ogni voce con Copia e Condividi.
@Composable
fun ColumnScope.contenutocronologiafnz(cro: List<VoceCronologia>, context: Context) {
    Text("Cronologia", color = Colori.testoprincipale, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    // An empty history shows a single sentence. It gets no scroll box and no hint, but the close
    // button is still shown.
    if (cro.isEmpty()) {
        Text("Nessun testo ricevuto finora.", color = Colori.testonota, fontSize = 13.sp)
    } else {
        val scroll = rememberScrollState()
        Column(
            modifier = Modifier.heightIn(max = 420.dp).verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // One block per entry. The header line joins the time, source and code with " - ", and
            // the text is below it in monospace.
            cro.forEach { voce ->
                Column(verticalArrangement = Arrangement.Top) {
                    Text("${voce.ora} - ${voce.sorgente} - ${voce.codice}", color = glocoloreaccento, fontSize = 12.sp)
                    Text(voce.testo, color = Colori.testoprincipale, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each entry's buttons act on its own text only, through copiatestofnz and
                        // condividitestofnz. Their labels are ready-made composable lambdas.
                        OutlinedButton(onClick = { copiatestofnz(context, voce.testo) }, content = ComposableSingletonsDortaLinMorse2Kt.bottonecopiavoce)
                        OutlinedButton(onClick = { condividitestofnz(context, voce.testo) }, content = ComposableSingletonsDortaLinMorse2Kt.bottonecondividivoce)
                    }
                }
            }
        }
        // The hint is tied to the history scroll and exists only in the non-empty branch.
        indicatorescorrifnz(scroll)
    }
    // Chiudi sits outside the if, so it shows for both the empty and the filled history.
    bottonemodalefnz("Chiudi", Colori.bottoneneutro) { glomostracronologia.value = false }
}

// Blocco sotto le impostazioni: versione e interruttore del registro dei test.
@Composable
fun bloccoinfofnz() {
    // The context is passed to GestoreLog when the switch turns the log on or off and when the
    // code checks whether a log file exists.
    val ctx = LocalContext.current
    val attivo by GestoreLog.statoattivo.collectAsState()
    Row(
        modifier = Modifier.fillMaxWidth().background(glocolorepannello).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Versione $gloversione", color = Colori.testonota, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text("Registro dei test", fontSize = 13.sp, modifier = Modifier.padding(end = 8.dp))
        // The switch shows statoattivo, so it flips only when GestoreLog changes that flow, not
        // when it is tapped.
        Switch(checked = attivo, onCheckedChange = { acceso ->
            when {
                // Turning on always activates the log. Turning off with a log file present opens
                // the save dialog first and does not disable anything here. Without a file, it
                // disables at once.
                acceso -> GestoreLog.attivafnz(ctx)
                // Prima di spegnere si offre di conservare il log presente.
                GestoreLog.fileesistefnz(ctx) -> glomostrasalvalog.value = true
                else -> GestoreLog.disattivafnz(ctx)
            }
        })
    }
}
