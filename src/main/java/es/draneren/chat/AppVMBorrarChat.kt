/*
 * nuevoChat and refrescarLista run only after the server deletion returns without throwing.
 */
package es.draneren.chat

/** Borra la conversación, abre un chat nuevo y refresca la lista. */
internal suspend fun AppVM.borrarChat(api: Api, chat: Chat) {
    api.borrarChat(chat.id)
    nuevoChat()
    refrescarLista()
}
