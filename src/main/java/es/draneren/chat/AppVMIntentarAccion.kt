/*
 * Every other action routes its server calls through here, so they share one failure policy over
 * `_estado`.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/**
 * Ejecuta una acción con la API y, si falla, reparte el fallo: un 401 cierra la sesión, los de contraseña y
 * correo lo marcan en `yo`, y el resto queda como aviso.
 */
suspend fun AppVM.intentarAccion(a: Api, accion: suspend (Api) -> Unit) {
    // Only FalloApi is caught; any other exception passes through to the caller.
    try {
        accion(a)
    } catch (fallo: FalloApi) {
        when {
            // The when takes the first match, so a 401 outranks the password and email flags.
            fallo.codigo == 401 -> {
                salir()
                _estado.update { it.copy(errorEntrar = "La sesión ya no vale. Vuelve a entrar.") }
            }
            fallo.cambiarContrasena ->
                _estado.update { it.copy(yo = it.yo?.copy(cambiarContrasena = true)) }
            fallo.faltaCorreo ->
                _estado.update { it.copy(yo = it.yo?.copy(faltaCorreo = true)) }
            else -> _estado.update { it.copy(aviso = fallo.message) }
        }
    }
}
