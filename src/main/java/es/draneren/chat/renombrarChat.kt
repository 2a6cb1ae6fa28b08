/*
 * Renames a chat server-side, then mirrors the server's reply locally.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Cambia el título del chat en el servidor y lo refleja en el estado y en la lista. */
suspend fun Api.renombrarChat(chat: Chat, titulo: String, vm: AppVM) {
    val actualizado = cambiarChat(chat.id, "titulo", titulo)
    // Stays null when no chat is open.
    vm._estado.update { it.copy(chat = it.chat?.copy(titulo = actualizado.titulo)) }
    vm.refrescarLista()
}
