/*
 * Holds one serializable creation record, where every field except id and tipo defaults to empty
 * or zero.
 */
package es.draneren.chat

import kotlinx.serialization.Serializable

@Serializable
data class Creacion(
    val id: String,
    val tipo: String,
    val texto: String = "",
    val opciones: Map<String, String> = emptyMap(),
    val estado: String = "",
    val error: String = "",
    val mime: String = "",
    val bytes: Int = 0,
) {
    /**
     * Any estado besides these two, including the default, yields false.
     */
    val enMarcha: Boolean get() = estado == "en_cola" || estado == "generando"
}
