package es.draneren.chat

import kotlinx.serialization.Serializable

/**
 * Referencia a una voz: su id, su nombre y sus bytes (0 si no se indican).
 */
@Serializable
data class Voz(
    val id: String,
    val nombre: String,
    val bytes: Int = 0,
)
