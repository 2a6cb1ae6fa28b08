/*
 * Updates a chat's "modelo" field on the server through cambiarChat.
 */
package es.draneren.chat

/** Cambiar el modelo del chat. */
internal suspend fun Api.cambiarModelo(chat: Chat, modelo: String) {
    cambiarChat(chat.id, "modelo", modelo)
}
