/*
 * Recovery runs outside intentarAccion, so every failure, even a 401, lands only on the form
 * state.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Pide al servidor del formulario recuperar la cuenta del usuario y guarda la respuesta o el error. */
suspend fun AppVM.pedirRecuperarAccion(recuperar: Recuperar, usuario: String) {
    try {
        val s = Api.recuperar(recuperar.servidor, usuario.trim())
        // With no `recuperar` form in state, the reply is dropped.
        _estado.update { it.copy(recuperar = it.recuperar?.copy(aviso = s, cargando = false)) }
    } catch (fallo: FalloApi) {
        _estado.update { it.copy(recuperar = it.recuperar?.copy(error = fallo.message, cargando = false)) }
    }
}
