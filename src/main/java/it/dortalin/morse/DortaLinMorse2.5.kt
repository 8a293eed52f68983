package it.dortalin.morse

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Colori globali di accento e pannello usati dalla fisarmonica
private var glocoloreaccento     = Colori.accento
/**
 * These are plain vars, not Compose state, so changing them does not trigger recomposition.
 */
private    var glocolorepannello    = Colori.pannello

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
    // Padding comes before clip, so the bottom gap stays outside the rounded panel. Clip comes
    // before background, so the fill follows the same 10dp corners as the border.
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
            // Weight 1 takes the remaining width, keeping the indicator pinned at the right edge.
            Text(
                text       = titolo,
                color      = Colori.testoprincipale,
                fontSize   = 15.sp,
                fontWeight = FontWeight.Bold,
                modifier   = Modifier.weight(1f)
            )
            Text(
                text     = if (aperta) "v" else ">",
                color    = glocoloreaccento,
                fontSize = 11.sp
            )
        }
        // Contenuto visibile solo se aperta
        if (aperta) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Colori.separatore)
            )
            Box(modifier = Modifier.padding(14.dp)) {
                // The body is composed only while open, so state it remembers is lost when the
                // block is closed.
                corpo()
            }
        }
    }
}
