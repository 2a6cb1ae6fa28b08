/*
 * Logs in, hands the server-and-token Acceso to Clave.guardar, then calls empezar; API failures
 * land in the state as an error.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Entrar con usuario y contraseña. Guarda el acceso y arranca la app. */
internal suspend fun AppVM.entrar(servidor: String, usuario: String, contrasena: String) {
    try {
        val (token, yo) = Api.entrar(servidor, usuario.trim(), contrasena)
        val acceso = Acceso(servidor, token)
        Clave.guardar(getApplication(), acceso)
        empezar(acceso, yo)
    } catch (e: FalloApi) {
        // Only a 401 gets the fixed wrong-credentials text; other codes show the exception
        // message.
        val msg = if (e.codigo == 401) "Usuario o contraseña incorrectos." else e.message
        _estado.update { it.copy(cargando = false, errorEntrar = msg) }
    }
}
