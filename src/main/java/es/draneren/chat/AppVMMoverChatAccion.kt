/*
 * Sends one field change, then reloads state, all inside intentarAccion.
 */
package es.draneren.chat

/** Mueve un chat a otro proyecto y refresca el contexto y la lista. */
suspend fun AppVM.moverChatAccion(chat: Chat, proyecto: String) {
    intentarAccion(api) {
        it.cambiarChat(chat.id, "proyecto", proyecto)
        // Both reloads are skipped when the change fails.
        refrescarContexto()
        refrescarLista()
    }
}
