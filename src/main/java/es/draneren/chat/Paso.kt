/*
 * Serializable immutable record whose fields all have defaults, so absent keys still decode.
 */
package es.draneren.chat

import kotlinx.serialization.Serializable

@Serializable
data class Paso(
    val herramienta: String = "",
    val entrada: String = "",
    val salida: String = "",
    val error: Boolean = false,
    val ms: Long = 0,
)
