/*
 * Deletes on the server first, so a throwing call leaves the local list untouched; the local
 * filter then drops every creation with that id.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Borra una creación y la quita de la lista del estudio. */
internal suspend fun AppVM.borrarCreacion(api: Api, id: String) {
    api.borrarCreacion(id)
    // Quitarla de la lista del estado local; sin estudio cargado no cambia nada.
    _estado.update { s -> s.estudio?.let { e -> s.copy(estudio = e.copy(creaciones = e.creaciones.filterNot { it.id == id })) } ?: s }
}
