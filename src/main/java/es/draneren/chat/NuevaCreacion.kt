/*
 * Serializable immutable record of a type, a text and string options; every field is required when
 * decoded.
 */
package es.draneren.chat

import kotlinx.serialization.Serializable

@Serializable
data class NuevaCreacion(val tipo: String, val texto: String, val opciones: Map<String, String>)
