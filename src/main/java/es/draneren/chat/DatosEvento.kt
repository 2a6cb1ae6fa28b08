/*
 * Serializable event payload whose fields all have defaults, so missing keys decode to null or
 * empty strings.
 */
package es.draneren.chat

import kotlinx.serialization.Serializable

@Serializable
data class DatosEvento(
    val delante: Int? = null,
    val t: String = "",
    val modelo: String = "",
    val mensaje: Mensaje? = null,
    val aviso: String = "",
    val paso: Paso? = null
)
