/*
 * Finishes a password recovery: the trimmed code and new password yield a token and user, which are
 * stored as an access before the app starts.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Confirma el código y la nueva clave. Si todo va bien, se guarda el acceso y la app queda iniciada. */
suspend fun AppVM.confirmarRecuperar(recuperar: Recuperar, codigo: String, contrasena: String) {
    try {
        val (token, yo) = Api.confirmarRecuperar(recuperar.servidor, recuperar.usuario, codigo.trim(), contrasena)
        val acceso = Acceso(recuperar.servidor, token)
        Clave.guardar(getApplication(), acceso)
        _estado.update { it.copy(recuperar = null) }
        empezar(acceso, yo)
    } catch (e: FalloApi) {
        // On failure the recovery data stays, with the request flag off and the API message as its
        // error.
        _estado.update { it.copy(recuperar = it.recuperar?.copy(cargando = false, error = e.message)) }
    }
}
