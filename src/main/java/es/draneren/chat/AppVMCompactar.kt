/*
 * Asks the API to compact a chat, appends the assistant's reply to the open chat, then starts from
 * that result.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Compacta el chat: añade al hilo abierto la respuesta del asistente y sigue con lo enviado. */
suspend fun AppVM.compactar(api: Api, chat: Chat) {
    val r = api.compactar(chat.id)
    _estado.update { it.copy(chat = it.chat?.copy(mensajes = it.chat.mensajes + r.asistente)) }
    empezar(r)
}
