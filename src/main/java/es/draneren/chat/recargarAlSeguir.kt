/*
 * Reloads the current chat via recargarChat, as an AppVM extension.
 */
package es.draneren.chat

suspend fun AppVM.recargarAlSeguir() { recargarChat() }
