/*
 * If the server delete throws, the exception propagates and refrescarArchivos is not reached.
 */
package es.draneren.chat

/** Quita un archivo del proyecto del chat y refresca la lista de archivos. */
internal suspend fun AppVM.borrarArchivo(api: Api, chat: Chat, ruta: String) {
    api.borrarArchivo(chat.id, ruta)
    refrescarArchivos()
}
