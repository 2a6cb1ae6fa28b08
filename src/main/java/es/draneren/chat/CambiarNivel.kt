/*
 * Updates a chat's "nivel" field on the server through cambiarChat.
 */
package es.draneren.chat

/** Cambiar el nivel del chat. */
internal suspend fun Api.cambiarNivel(chat: Chat, nivel: String) {
    cambiarChat(chat.id, "nivel", nivel)
}
