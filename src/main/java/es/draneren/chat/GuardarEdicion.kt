/*
 * Saves an edit, swaps the chat's tail for the returned exchange, and follows the reply.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Guardar un mensaje editado: se recorta el chat desde ese mensaje y se añade la respuesta. */
internal suspend fun AppVM.guardarEdicion(api: Api, c: Chat, texto: String) {
    val r = api.editar(c.id, texto)
    // Sustituye desde el mensaje editado hacia abajo por la nueva respuesta.
    _estado.update {
        val mensajes = it.chat?.mensajes.orEmpty()
        val corte = mensajes.indexOfFirst { m -> m.id == r.usuario?.id }
        // With ids a, b, c and returned user b, base is [a]; if no match or a null id, the whole
        // list is kept.
        val base = if (corte >= 0) mensajes.take(corte) else mensajes
        it.copy(chat = it.chat?.copy(mensajes = base + listOfNotNull(r.usuario, r.asistente)), editando = false)
    }
    empezar(r)
}
