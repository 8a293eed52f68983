/*
 * Checks that every settings control is saved to DataStore, reloaded when the activity is
 * recreated, and clamped when stored out of range. It then tests the permission list and the path
 * from a denial to the system settings. The first test clears DataStore and reloads, so it starts
 * from defaults, and it clears DataStore again at the end.
 */
package it.dortalin.morse

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// J13 e J15: le impostazioni salvate e rilette, i permessi e l'avviso con "Apri impostazioni".
@RunWith(RobolectricTestRunner::class)
class ImpostazioniTest {
    @get:Rule val regola = createAndroidComposeRule<MainActivity>()

    @Before fun riposo() = azzerastatofnz()

    /**
     * Takes the first node with both the text and a click action, so a plain label with the same
     * text is not picked.
     */
    fun toccafnz(testo: String) = regola.onAllNodes(hasText(testo) and hasClickAction()).onFirst().performScrollTo().performClick()

    @Test fun ogniControlloSalvatoERiletto() {
        regola.waitUntil(5000) { glodatastore != null }
        // Clears and then reloads, so every control starts from the default Impostazioni.
        runBlocking { glodatastore!!.edit { it.clear() } }
        runBlocking { caricaimpostazionifnz() }
        regola.onNodeWithText("Impostazioni").performClick()
        regola.onNodeWithText("RICEZIONE").performClick()
        regola.onAllNodesWithText("Grafico del segnale").onFirst().performScrollTo()
        // In the reception section the first toggle is the graph, which gives grafico = false.
        regola.onAllNodes(androidx.compose.ui.test.isToggleable()).onFirst().performClick()
        for (t in listOf("Colpi", "Alta", "Energia")) toccafnz(t)
        // Engine names are matched as substrings. The first match for index 2 and the last for
        // index 4 give motoretono 2 and motoreenergia 4.
        regola.onAllNodesWithText(glonomimotori[2], substring = true).onFirst().performScrollTo().performClick()
        regola.onAllNodesWithText(glonomimotori[4], substring = true).onLast().performScrollTo().performClick()
        // The first "-" and last "+" of the reception section, together with the first and last
        // "+" of transmission below, move the numeric settings from their defaults to the values
        // in atteso.
        regola.onAllNodesWithText("-").onFirst().performScrollTo().performClick()
        regola.onAllNodesWithText("+").onLast().performScrollTo().performClick()
        regola.onNodeWithText("TRASMISSIONE").performScrollTo().performClick()
        regola.onAllNodesWithText("+").onFirst().performScrollTo().performClick()
        regola.onAllNodesWithText("+").onLast().performScrollTo().performClick()
        // Sets segnaliservizio to 1, which decodificamorsefnz reads as "+" rather than "<AR>".
        toccafnz("Come carattere +")
        regola.onAllNodes(androidx.compose.ui.test.isToggleable()).onFirst().performScrollTo().performClick()
        // Fields not listed keep their defaults, so the comparison also proves that no other
        // setting changed.
        val atteso = Impostazioni(grafico = false, tipocodice = 2, sensibilita = 2, velocitatx = 16, frequenzatx = 700,
            segnaliservizio = 1, fps60 = false, metodoaudio = 2, volumemic = 90, durataregsec = 75, motoretono = 2, motoreenergia = 4)
        assertEquals(atteso, gloimpostazioni.value)
        // Al prossimo avvio avviofnz rilegge DataStore.
        regola.waitUntil(5000) { runBlocking { glodatastore!!.data.first()[booleanPreferencesKey("fps60")] == false } }
        // Wiping the in-memory copy and recreating the activity proves the values come back from
        // DataStore.
        gloimpostazioni.value = Impostazioni()
        regola.activityRule.scenario.recreate()
        regola.waitUntil(5000) { gloimpostazioni.value == atteso }
        // Valori fuori intervallo tornano nei limiti; la frequenza scende al passo.
        runBlocking {
            // 99 is clamped to glovelocitamassima, 777 goes down to 750, -5 becomes 0 and 9
            // becomes 5.
            glodatastore!!.edit { it[intPreferencesKey("velocitatx")] = 99; it[intPreferencesKey("frequenzatx")] = 777; it[intPreferencesKey("volumetx")] = -5; it[intPreferencesKey("motoretono")] = 9 }
            caricaimpostazionifnz()
        }
        assertEquals(listOf(glovelocitamassima, 750, 0, 5), gloimpostazioni.value.let { listOf(it.velocitatx, it.frequenzatx, it.volumetx, it.motoretono) })
        // gloampiezzatx follows the reloaded volume: 0 / 100 = 0.
        assertEquals(0.0, gloampiezzatx, 0.0)
        // Cleared so later tests start from defaults.
        runBlocking { glodatastore!!.edit { it.clear() } }
    }

    @Test fun permessiEAvvisoApriImpostazioni() {
        // Camera granted and microphone denied give one "Concesso" row and one "Mancante" row.
        shadowOf(regola.activity.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(regola.activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        regola.onNodeWithText("Impostazioni").performClick()
        regola.onNodeWithText("PERMESSI").performScrollTo().performClick()
        regola.onNodeWithText("Concesso").assertExists()
        regola.onNodeWithText("Mancante - tocca per abilitare").assertExists()

        regola.onNodeWithText("Ricevi").performClick()
        regola.onNodeWithText("Microfono").performClick()
        regola.onNodeWithText("Avvia").performScrollTo().performClick()
        // Avvia with the microphone missing requests only RECORD_AUDIO. The denial is then
        // delivered on the UI thread, as the system would deliver it.
        val richiesta = shadowOf(regola.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), richiesta.requestedPermissions.toList())
        regola.runOnUiThread { regola.activity.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        regola.onNodeWithText("Il microfono serve", substring = true).assertExists()
        // The button opens this package's app details page in the system settings and closes the
        // notice.
        regola.onNodeWithText("Apri impostazioni").performClick()
        val apri = shadowOf(regola.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, apri.action)
        assertEquals("package:it.dortalin.morse", apri.dataString)
        regola.onNodeWithText("Apri impostazioni").assertDoesNotExist()
    }
}
