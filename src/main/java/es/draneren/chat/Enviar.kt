/*
 * Sends a user message, creating the chat first when none is open, then shows the returned
 * exchange and starts following the reply; a chat created for a failed send is deleted.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Enviar el mensaje: crea el chat si hace falta (con su proyecto), manda el texto
 *  con los adjuntos y empieza a seguir la respuesta. Limpia borrador y adjuntos. */
internal suspend fun AppVM.enviar(
    api: Api,
    e: Estado,
    texto: String,
    alEnviar: () -> Unit,
) {
    // Si el chat se crea aquí para este envío y el envío falla, se borra del servidor.
    var chatCreado: Chat? = null
    try {
        // Si no hay chat, se crea con el modelo, el nivel y el proyecto elegidos.
        val chat = e.chat ?: api.nuevoChat(e.modelo, e.nivel, e.proyectoNuevo).also { chatCreado = it }
        // Se vacía el borrador antes de enviar.
        _estado.update { it.copy(borrador = "") }
        val r = api.enviar(chat.id, texto.trim(), e.modelo, e.nivel, e.adjuntos.map { it.id })
        alEnviar()
        // Attachments are cleared only after the server accepted the send and alEnviar ran.
        _estado.update { it.copy(adjuntos = emptyList()) }
        // Añade el intercambio al chat y luego sigue la respuesta.
        _estado.update {
            // Appends the server's user and assistant messages, dropping either if null, to the
            // chat captured before sending, and clears aviso.
            it.copy(chat = chat.copy(mensajes = chat.mensajes + listOfNotNull(r.usuario, r.asistente)), aviso = null)
        }
        empezar(r)
        refrescarLista()
    } catch (fallo: FalloApi) {
        // Si el chat se creó para este envío, se borra del servidor; el fallo sigue hacia arriba.
        chatCreado?.let { creado -> runCatching { api.borrarChat(creado.id) } }
        throw fallo
    }
}
