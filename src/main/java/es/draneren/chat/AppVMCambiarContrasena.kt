/*
 * Changes the user's own password through the API and puts the returned user into the shared
 * state, clearing the busy and changing flags; an API failure only records its message.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Cambia la propia contraseña.
 *
 * Si el cambio era obligado, el aviso pasa a ser el que toque a [yo] y, si ya puede usar la
 * app, se refresca la lista; si no, solo se avisa de que se cambió. */
suspend fun AppVM.cambiarContrasena(api: Api, actual: String, nueva: String) {
    try {
        val yo = api.cambiarContrasena(actual, nueva)
        // Read before the update, because the new user replaces the flag that marked the change as
        // forced.
        val forzada = _estado.value.yo?.cambiarContrasena == true
        _estado.update { it.copy(
            yo = yo,
            aviso = if (forzada) avisoDe(yo) else "Contraseña cambiada.",
            cambiandoContrasena = false,
            guardandoContrasena = false,
        ) }
        if (forzada && puedeUsarLaApp(yo)) refrescarLista()
    } catch (e: FalloApi) {
        _estado.update { it.copy(errorContrasena = e.message, guardandoContrasena = false) }
    }
}
