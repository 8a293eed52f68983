/*
 * Holds Compose content lambdas as shared values, so each lambda is built once and reused by
 * whoever passes it. sfondoschermata wraps schermata in a full-size Surface painted with the theme
 * background. aiutouso stacks the help paragraphs. tabellamorse and tabellacolpi walk fixed
 * character strings, look up each symbol's code through glomorse or coordinatecolpifnz, and hand
 * it to rigaalfabetofnz to draw one row. The remaining values are short labels: those with a
 * RowScope receiver fit Button content slots, and the plain ones fit label parameters.
 */
package it.dortalin.morse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsDortaLinMorse2Kt {
  
/**
 * schermata must stay above sfondoschermata, because object properties initialize top to bottom
 * and sfondoschermata reads this value as its Surface content when it is built; moved below, it
 * would still be null at that moment.
 */
val schermata: @Composable () -> Unit = {
    schermatafnz() 
}
  

  /**
   * Fills the whole screen with the theme background and draws schermata on top of it.
   */
  val sfondoschermata: @Composable () -> Unit = {
    androidx.compose.material3.Surface(
        modifier = androidx.compose.ui.Modifier.fillMaxSize(),
        color = androidx.compose.material3.MaterialTheme.colorScheme.background,
        content = schermata
    )
}
  

  /**
   * Help paragraphs share one note colour and size, with 8dp between them; trimIndent strips the
   * raw strings' common indentation and their blank first and last lines.
   */
  val aiutouso: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(
        text =
            """
  Ricevi: scegli la sorgente (microfono, file audio, fotocamera, file video) e premi Avvia o Analizza. L'app riconosce da sola Morse o codice a colpi e mostra il testo.
  """
                .trimIndent(),
        color = Colori.testonota,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
    Text(
        text =
            """
  Con la fotocamera tocca l'immagine per scegliere l'area che lampeggia, oppure premi Auto.
  """
                .trimIndent(),
        color = Colori.testonota,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
    Text(
        text =
            """
  Trasmetti: scrivi il testo, scegli il codice e l'uscita (suono, flash, schermo), regola il volume del suono e premi Trasmetti.
  """
                .trimIndent(),
        color = Colori.testonota,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
    Text(
        text = "Impostazioni: velocita', tono, sensibilita' e altre opzioni.",
        color = Colori.testonota,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
    Text(
        text = "Il logo in alto apre il sito sito-esempio.example.",
        color = Colori.testonota,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
    }
}
  
// Morse table: one row per letter and digit.
  val tabellamorse: @Composable () -> Unit = {
    Column {
    // glomorse is keyed by String, hence toString; a symbol with no entry still gets a row, with
    // an empty code instead of being skipped.
    for (simbolo in "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789") {
        rigaalfabetofnz(lettera = simbolo.toString(), codice = (glomorse[simbolo.toString()] ?: ""))
    }
    }
}
  
// Tap-code table: row,column coordinates for each letter.
  val tabellacolpi: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
    Text(
        text =
            """
  Ogni lettera = numero di colpi della riga, pausa, colpi della colonna. La K si usa come C.
  """
                .trimIndent(),
        color = Colori.testonota,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
    // Only letters are listed here, unlike the Morse table, which also covers digits.
    for (lettera in "ABCDEFGHIJKLMNOPQRSTUVWXYZ") {
        val coordinate = coordinatecolpifnz(lettera)
        // A null result from coordinatecolpifnz shows "-"; otherwise the first two elements are
        // joined, so a result holding 1 and 2 prints "1,2". K alone gets the "(come C)" suffix,
        // matching the note above.
        rigaalfabetofnz(
            lettera = lettera.toString(),
            codice = (coordinate?.let { "${it[0]},${it[1]}" } ?: "-") + (if (lettera == 'K') "  (come C)" else ""),
        )
    }
    }
}
  

  val etichettacontinua: @Composable () -> Unit = {
    Text("Continua")
}
  

  /**
   * Same text as bottoneferma, but this lambda has no RowScope receiver, so it fits label slots
   * rather than Button content.
   */
  val etichettaferma: @Composable () -> Unit = {
    Text("Ferma")
}
  

  val bottonesceglifile: @Composable RowScope.() -> Unit = {
    Text("Scegli file")
}
  

  val bottonesalvaregistrazione: @Composable RowScope.() -> Unit = {
    Text(text = "Salva registrazione", fontSize = 12.sp)
}
  

  val bottoneconfrontamotori: @Composable RowScope.() -> Unit = {
    Text(text = "Confronta i 5 motori sull'ultima registrazione", fontSize = 12.sp)
}
  

  val bottonepacchettodiagnostico: @Composable RowScope.() -> Unit = {
    Text(text = "Pacchetto diagnostico (log + audio + testo)", fontSize = 12.sp)
}
  

  val bottonecopia: @Composable RowScope.() -> Unit = {
    Text(text = "Copia", fontSize = 12.sp)
}
  

  val bottonecondividi: @Composable RowScope.() -> Unit = {
    Text(text = "Condividi", fontSize = 12.sp)
}
  

  val bottonepulisci: @Composable RowScope.() -> Unit = {
    Text(text = "Pulisci", fontSize = 12.sp)
}
  

  val bottonecronologia: @Composable RowScope.() -> Unit = {
    Text(text = "Cronologia", fontSize = 12.sp)
}
  

  val bottoneauto: @Composable RowScope.() -> Unit = {
    Text("Auto")
}
  

  val etichettatestotx: @Composable () -> Unit = {
    Text("Testo da trasmettere")
}
  

  val bottonetrasmetti: @Composable RowScope.() -> Unit = {
    Text("Trasmetti")
}
  

  val bottoneferma: @Composable RowScope.() -> Unit = {
    Text("Ferma")
}
  

  /**
   * Paired with bottonepiu as step-down and step-up labels; the stepping itself is done by whoever
   * uses them.
   */
  val bottonemeno: @Composable RowScope.() -> Unit = {
    Text("-")
}
  

  val bottonepiu: @Composable RowScope.() -> Unit = {
    Text("+")
}
  

  val bottonecopiavoce: @Composable RowScope.() -> Unit = {
    Text("Copia")
}
  

  val bottonecondividivoce: @Composable RowScope.() -> Unit = {
    Text("Condividi")
}
  
}
