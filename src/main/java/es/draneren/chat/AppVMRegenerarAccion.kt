/*
 * Server regeneration, the local thread edit and empezar run in that order inside intentarAccion.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Regenera la respuesta: cambia la última del hilo por la nueva del servidor y la arranca como al enviar. */
suspend fun AppVM.regenerarAccion(chat: Chat) {
    intentarAccion(api) {
        val enviado = it.regenerar(chat.id)
        _estado.update {
            // With no open chat, `chat` stays null; an empty thread just gains the new message.
            val lista = it.chat?.mensajes?.dropLast(1) ?: emptyList()
            it.copy(chat = it.chat?.copy(mensajes = lista + enviado.asistente))
        }
        empezar(enviado)
    }
}
