/*
 * Renames a chat server-side, then mirrors the server's reply locally.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Cambia el título del chat en el servidor y lo refleja en el estado y en la lista. */
suspend fun Api.renombrarChat(chat: Chat, titulo: String, vm: AppVM) {
    val actualizado = cambiarChat(chat.id, "titulo", titulo)
    // Only the renamed chat takes the title; another open chat, or none, stays as it is.
    vm._estado.update { it.copy(chat = it.chat?.let { c -> if (c.id == chat.id) c.copy(titulo = actualizado.titulo) else c }) }
    vm.refrescarLista()
}
