package es.draneren.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Modelo disponible para el usuario.
 */
@Serializable
data class ModeloUsuario(
    val nombre: String,
    val visible: String = "",
    val piensa: Boolean = false,
    val niveles: Boolean = false,
    val vision: Boolean = false,
    @SerialName("contexto_max") val contextoMax: Int = 0,
    val contexto: Int = 0,
    val herramientas: Boolean = false,
    val experimental: Boolean = false,
    val motivo: String = "",
) {
    /** Nombre que se muestra al usuario; cae al técnico si no hay uno visible. */
    val mostrar: String get() = visible.ifBlank { nombre }
}
