/*
 * Checks an access by asking the API for the current user, stores it only when asked, and starts
 * the app with it; failures become an access error.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Comprueba el acceso y, si vale, lo guarda (si se pidió) y empieza con él. */
suspend fun AppVM.conectar(api: Api, guardar: Boolean, acceso: Acceso) {
    try {
        val yo = api.yo()
        if (guardar) Clave.guardar(getApplication(), acceso)
        empezar(acceso, yo)
    } catch (e: FalloApi) {
        // A 401 drops the access from state and deletes the stored key; other failures keep the
        // access in state.
        val caducada = e.codigo == 401
        val mensaje = if (caducada) "La sesión ha caducado. Vuelve a entrar." else e.message
        _estado.update { it.copy(cargando = false, errorEntrar = mensaje, acceso = if (caducada) null else acceso) }
        // Un 401 es sesión caducada: fuera la clave guardada.
        if (caducada) Clave.borrar(getApplication())
    }
}
