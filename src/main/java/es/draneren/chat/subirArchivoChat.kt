/*
 * Uploads a file into a chat, then refreshes the file list.
 */
package es.draneren.chat

/** Sube el fichero al chat y refresca la lista de archivos. */
suspend fun Api.subirArchivoChat(chat: Chat, nombre: String, datos: ByteArray, vm: AppVM) {
    subirArchivo(chat.id, nombre, datos)
    vm.refrescarArchivos()
}
