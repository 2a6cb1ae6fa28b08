/*
 * Stop request for a message, with failures handled by intentarAccion.
 */
package es.draneren.chat

/** Pide al servidor parar el mensaje. */
suspend fun AppVM.pararAccion(mensaje: Mensaje) {
    intentarAccion(api) { it.parar(mensaje.id) }
}
