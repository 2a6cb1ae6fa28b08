/*
 * Email save that bypasses intentarAccion, so a failure goes to errorCorreo instead of ending
 * the session.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Guarda el correo de la cuenta y pone en `yo` lo que devuelve el servidor. */
suspend fun AppVM.ponerCorreoAccion(api: Api, direccion: String) {
    try {
        val yo = api.ponerCorreo(direccion.trim())
        // guardandoCorreo is cleared on both paths.
        _estado.update { it.copy(yo = yo, guardandoCorreo = false) }
    } catch (fallo: FalloApi) {
        _estado.update { it.copy(errorCorreo = fallo.message, guardandoCorreo = false) }
    }
}
