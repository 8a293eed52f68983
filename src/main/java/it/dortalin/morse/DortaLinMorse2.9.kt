package it.dortalin.morse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun rigapermessofnz(etichetta: String, nota: String, concesso: Boolean, onClick: () -> Unit) {
    // The whole row stays clickable even when concesso is true, so onClick runs in both states and
    // the caller decides whether anything should happen.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.padding(end = 10.dp, top = 2.dp).size(12.dp).clip(CircleShape).background(if (concesso) Colori.statook else Colori.statoerrore))
        // Weight 1f gives the texts all the width left after the 12dp dot, so long notes wrap
        // instead of widening the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(etichetta, color = Colori.testoprincipale, fontSize = 14.sp)
            Text(nota, color = Colori.testonota, fontSize = 11.sp)
            Text(if (concesso) "Concesso" else "Mancante - tocca per abilitare",
                color = if (concesso) Colori.statook else Colori.statoerrore, fontSize = 11.sp)
        }
    }
}

@Composable
fun rigainterruttorefnz(etichetta: String, valore: Boolean, cambia: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(etichetta, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // The switch only shows valore; unless cambia makes the caller pass the new value back, it
        // stays where it was.
        Switch(checked = valore, onCheckedChange = cambia)
    }
}

// Legge il valore corrente di uno stato intero.
private fun schedaimpostazionifnzLambda3(did: MutableIntState) = did.intValue
