package it.dortalin.morse

/**
 * Campione segnale per il grafico: livello, soglie, istante ed eventuale attacco impulsivo.
 * @property tempoms istante in millisecondi.
 */
class CampioneSegnale {
    /**
     * All fields start at zero or false and stay mutable, so instances can be reused.
     */
    var livello = 0.0
    var sogliaacc = 0.0
    var sogliaspe = 0.0
    var tempoms = 0.0
    var attaccoimpulsivo = false
}
