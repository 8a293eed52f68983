package it.dortalin.morse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless: the shown value changes only when the caller stores the value passed to cambia and
 * recomposes with it.
 */
@Composable
fun spinnerfnz(etichetta: String,
               valore:Int,
               minimo:Int,
               massimo:Int,
               passo:Int,
               cambia: (Int) -> Unit
){

    // Each button is enabled only if one step stays within minimo..massimo. For example, valore
    // 10, passo 5, massimo 12 disables "+", so 12 is never reached.
    val enabled_minus= valore-passo>=minimo
    val enabled_plus= valore+passo<=massimo

    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start  ){

        Text(etichetta, fontSize = 13.sp)
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(
                onClick = { cambia(valore-passo) },
                enabled = enabled_minus
            ) {
                Text("-")
            }

            Text(
                text = valore.toString(),
                modifier = Modifier.width(64.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            OutlinedButton(
                onClick = { cambia(valore+passo) },
                enabled = enabled_plus,
            ) {
                Text("+")
            }
        }
    }
}

@Composable
fun selettoremotorefnz(etichetta: String,
                       consigliato: Int,
                       valore: Int,
                       cambia: (Int) -> Unit
){
    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start  ) {

        // This assumes glonomimotori has an entry for consigliato and for each k from 1 to 5.
        Text("$etichetta (consigliato: ${glonomimotori[consigliato]})" , fontSize = 13.sp)

        // motori da 1 a 5
        for (k in 1..5) {
            val flag_consigliato = if(k==consigliato) " - consigliato" else ""
            // If valore is outside 1..5, no chip shows as selected.
            FilterChip(
                selected = valore == k,
                onClick = { cambia(k) },
                label = { Text("${glonomimotori[k]}$flag_consigliato", fontSize = 12.sp) },
                modifier = Modifier.fillMaxWidth()
            )
        }


    }
}
