/*
 * Clears proyectoABorrar only after the server delete returns, then reloads the list.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Borra el proyecto y refresca la lista. */
internal suspend fun AppVM.borrarProyecto(api: Api, proyecto: Proyecto) {
    api.borrarProyecto(proyecto.id)
    _estado.update { it.copy(proyectoABorrar = null) }
    refrescarLista()
}
