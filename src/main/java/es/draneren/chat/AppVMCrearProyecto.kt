/*
 * Creates a project with the trimmed name, reloads the list, then opens it by its id.
 */
package es.draneren.chat

/** Crea un proyecto nuevo, refresca la lista y lo abre. */
suspend fun AppVM.crearProyecto(api: Api, nombre: String) {
    val id = api.nuevoProyecto(nombre.trim()).id
    refrescarLista()
    abrirProyecto(id)
}
