/*
 * Downloads a chat file's bytes by chat id and path and passes them to the callback.
 */
package es.draneren.chat

/** Trae el contenido de un archivo del chat y lo entrega al que lo pidió. */
suspend fun AppVM.descargarArchivo(api: Api, chat: Chat, ruta: String, entregar: (ByteArray) -> Unit) {
    entregar(api.descargarArchivo(chat.id, ruta))
}
