/*
 * Ends the session by calling salir on the given Api.
 */
package es.draneren.chat

suspend fun salirSesion(api: Api) {
    api.salir()
}
