/*
 * Keeps the tables for international Morse, its service signals and the 5x5 tap-code square, and
 * converts between symbols and codes. glomorseinverso starts empty and is filled only by
 * costruiscitabellefnz, so that call must come before decodificamorsefnz; until then every
 * sequence decodes to "?". The service signals reuse the sequences of + = ( &, and
 * decodificamorsefnz picks one reading from the segnaliservizio setting.
 */
package it.dortalin.morse

// Tabelle dei codici: Morse internazionale e quadrato 5x5 del codice a colpi.

// Codice Morse internazionale per simbolo (lettere, cifre e punteggiatura).
var glomorse = linkedMapOf(
    "A" to ".-", "B" to "-...", "C" to "-.-.", "D" to "-..", "E" to ".", "F" to "..-.",
    "G" to "--.", "H" to "....", "I" to "..", "J" to ".---", "K" to "-.-", "L" to ".-..",
    "M" to "--", "N" to "-.", "O" to "---", "P" to ".--.", "Q" to "--.-", "R" to ".-.",
    "S" to "...", "T" to "-", "U" to "..-", "V" to "...-", "W" to ".--", "X" to "-..-",
    "Y" to "-.--", "Z" to "--..",
    "0" to "-----", "1" to ".----", "2" to "..---", "3" to "...--", "4" to "....-",
    "5" to ".....", "6" to "-....", "7" to "--...", "8" to "---..", "9" to "----.",
    "." to ".-.-.-", "," to "--..--", "?" to "..--..", "'" to ".----.", "!" to "-.-.--",
    "/" to "-..-.", "(" to "-.--.", ")" to "-.--.-", "&" to ".-...", ":" to "---...",
    ";" to "-.-.-.", "=" to "-...-", "+" to ".-.-.", "-" to "-....-", "_" to "..--.-",
    "\"" to ".-..-.", "$" to "...-..-", "@" to ".--.-."
)

// Segnali di servizio: sequenza -> nome (condividono il codice con + = ( &).
var glosegnaliservizio = mapOf(".-.-." to "<AR>", "-...-" to "<BT>", "-.--." to "<KN>", ".-..." to "<AS>")

// Quadrato del codice a colpi: righe e colonne da 1 a 5, senza K.
var gloquadratocolpi = listOf("ABCDE", "FGHIJ", "LMNOP", "QRSTU", "VWXYZ")

// Sequenza -> simbolo, costruita da glomorse all'avvio.
var glomorseinverso = mapOf<String, String>()

/**
 * Inverts glomorse into sequence -> symbol. If two symbols ever shared a sequence, associate would
 * keep the later one. Calling it again just rebuilds the map.
 */
fun costruiscitabellefnz() {
    glomorseinverso = glomorse.entries.associate { (simbolo, codice) -> codice to simbolo }
}

// Simbolo di una sequenza di punti e linee; "?" se la tabella non la conosce.
fun decodificamorsefnz(sequenza: String): String {
    val servizio = glosegnaliservizio[sequenza]
    // With segnaliservizio at 0 the service name wins, so ".-.-." gives "<AR>". With any other
    // value the same sequence falls through to the plain table and gives "+".
    if (servizio != null && gloimpostazioni.value.segnaliservizio == 0) return servizio
    return glomorseinverso[sequenza] ?: "?"
}

/**
 * Row and column are 1-based: (3, 2) picks "LMNOP"[1] = "M". Values outside 1..5 throw an index
 * exception.
 */
fun letteracolpifnz(riga: Int, colonna: Int): String = gloquadratocolpi[riga - 1][colonna - 1].toString()

// Riga e colonna (da 1) di una lettera; la K usa quelle della C, null fuori dal quadrato.
fun coordinatecolpifnz(lettera: Char): IntArray? {
    // Example: 'k' becomes 'C', which is found in row 0 at index 2, so the result is [1, 3], the
    // same as for 'c'. Digits, spaces and punctuation find no row and give null.
    val l = if (lettera.uppercaseChar() == 'K') 'C' else lettera.uppercaseChar()
    val riga = gloquadratocolpi.indexOfFirst { l in it }
    if (riga < 0) return null
    return intArrayOf(riga + 1, gloquadratocolpi[riga].indexOf(l) + 1)
}
