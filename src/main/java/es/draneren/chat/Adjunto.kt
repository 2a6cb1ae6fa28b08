package es.draneren.chat

import kotlinx.serialization.Serializable

/** Referencia a un adjunto: identificador, nombre, tipo y tamaño en bytes. */
@Serializable
data class Adjunto(
    val id: String,
    val nombre: String = "",
    val tipo: String = "",
    val bytes: Int = 0,
)
