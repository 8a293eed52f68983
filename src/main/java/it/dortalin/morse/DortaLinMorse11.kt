/*
 * Declares mutable package-level numeric and string settings that any code in the package can read
 * or reassign while running.
 */
package it.dortalin.morse

var glofinestraduratemorse = 30
var glorapportominimomorse = 1.8
var glopausaletteramorse = 2.0            // pausa tra lettere
var glopausaparolamorse = 5.0
var glosmorzamentounita = 0.7
var glofrazionepauseinterne = 0.4
var glosegnaleerrore = "........"
var glorapportodotdash = 2.0
var glogiriraffinamentodot = 3
var glopercentileseme = 30
var glomaxmarkfattore = 5.0
