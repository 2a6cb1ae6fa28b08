/*
 * Stop request for a message, with failures handled by intentarAccion.
 */
package es.draneren.chat

/** Pide al servidor parar el mensaje. */
suspend fun AppVM.pararAccion(u: Mensaje) {
    intentarAccion(api) { it.parar(u.id) }
}
