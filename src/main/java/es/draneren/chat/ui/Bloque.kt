/*
 * Models chat content as a closed set of block kinds, so a when over Bloque can cover every case.
 */
package es.draneren.chat.ui

sealed interface Bloque {
    data class Parrafo(val texto: String) : Bloque
    data class Titulo(val nivel: Int, val texto: String) : Bloque
    /** Lista (ordenada o no). */
    data class Lista(val elementos: List<String>, val ordenada: Boolean, val inicio: Int) : Bloque
    data class Codigo(val lenguaje: String, val codigo: String) : Bloque
    data class Cita(val texto: String) : Bloque
    /**
     * Each inner list holds one row's cell texts.
     */
    data class Tabla(val filas: List<List<String>>) : Bloque
    data object Raya : Bloque
}
