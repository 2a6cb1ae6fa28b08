/*
 * Runs the memory request through intentarAccion and reports success as a notice.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Pide al servidor actualizar la memoria del proyecto con este chat y lo avisa. */
suspend fun AppVM.recordarAccion(chat: Chat) {
    intentarAccion(api) {
        // The notice names the project the server returns.
        val proyecto = it.recordar(chat.id)
        _estado.update { it.copy(aviso = "Actualizando la memoria del proyecto «${proyecto.nombre}» con este chat. La verás en el proyecto.") }
    }
}
