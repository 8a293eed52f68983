package it.dortalin.morse

/**
 * Shared mutable settings; a change here is seen by every later reader in the process.
 */
var glofinestrapausecolpi = 40                // finestra colpi per pausa
var glorapportosalto = 1.5
var gloseparazioneintra = 2.6
var glomaxcolpigruppo = 5                     // max colpi in un gruppo
var glopausaparolacolpifattore = 1.5          // fattore pausa parola colpi
var glopausasilenziominimafrazione = 0.8      // frazione silenzio minimo
var glopercentilesemepausecolpi = 30          // percentile pause colpi
var glosogliaintracolpi = 2.0
var glosogliaparolacolpi = 5.0
var glosogliagruppocolpi = 3.0
