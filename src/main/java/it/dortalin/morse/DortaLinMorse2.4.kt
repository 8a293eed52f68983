package it.dortalin.morse

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable fun modalefnz(chiudi:()->Unit, bordo:Color?=null, contenuto:@Composable ColumnScope.()->Unit) {
    // System back closes the modal through chiudi instead of leaving the screen underneath.
    BackHandler(true) { chiudi() }
    // The veil swallows every touch so nothing behind the modal reacts.
    Box(Modifier.fillMaxSize()
        .background(Colori.velomodale)
        .pointerInput(Unit){ awaitPointerEventScope{ while(true){ val ev=awaitPointerEvent(); ev.changes.forEach{ it.consume() } } } },
        contentAlignment=Alignment.Center){
        Surface(
            modifier = Modifier.width(320.dp)
                .let{ if(bordo!=null) it.border(2.dp,bordo,RoundedCornerShape(12.dp)) else it },
            shape=RoundedCornerShape(12.dp),
            color=glocolorepannello,
            tonalElevation=0.dp, shadowElevation=0.dp){
            Column(Modifier.padding(16.dp), verticalArrangement=Arrangement.spacedBy(10.dp), horizontalAlignment=Alignment.Start){
                contenuto()
            }
        }
    }
}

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

@Composable fun indicatorescorrifnz(scroll:ScrollState){
    // ScrollState works in pixels, so the dp margin is converted with the current density.
    val sotto = with(LocalDensity.current){ 10.dp.roundToPx() }
    // The hint stays until the user is within 10dp of the bottom. At density 2, sotto is 20px, so
    // with maxValue 500 it shows while value is below 480. Content that doesn't scroll has
    // maxValue 0, and 0 < -20 is false, so the hint is hidden.
    if(scroll.value < scroll.maxValue - sotto){
        Text("scorri v",
            color=Colori.testonota, fontSize=11.sp, textAlign=TextAlign.Center,
            modifier=Modifier.fillMaxWidth().padding(vertical=2.dp))
    }
}
