package es.draneren.chat

import kotlinx.serialization.Serializable

/** Una conversación: título, mensajes, uso de contexto, proyecto y última actualización. */
@Serializable
data class Chat(
    val id: String,
    val titulo: String = "",
    val mensajes: List<Mensaje> = emptyList(),
    val contexto: Contexto? = null,
    val proyecto: String? = null,
    // Fecha ISO con desfase, p. ej. "2026-12-18T10:00:00Z".
    val actualizado: String = "",
    val generando: Boolean = false,
)
