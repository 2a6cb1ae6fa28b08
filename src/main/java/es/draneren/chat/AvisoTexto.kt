package es.draneren.chat

import kotlinx.serialization.Serializable

/** Respuesta del servidor que solo trae un mensaje para enseñar. */
@Serializable
data class AvisoTexto(val mensaje: String = "")
