/*
 * Serializable error payload in which every field has a default, so JSON keys that are absent
 * decode as empty text or false.
 */
package es.draneren.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ErrorApi(
    val error: String = "",
    val mantenimiento: Boolean = false,
    @SerialName("cambiar_contrasena") val cambiarContrasena: Boolean = false,
    @SerialName("falta_correo") val faltaCorreo: Boolean = false,
)
