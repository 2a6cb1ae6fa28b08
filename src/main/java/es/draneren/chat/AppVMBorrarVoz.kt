/*
 * Server deletion happens first; only if it returns does the local filter drop every voice with
 * that id.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Borra una voz y la quita de la lista del estudio. */
internal suspend fun AppVM.borrarVoz(api: Api, id: String) {
    api.borrarVoz(id)
    // Quitarla de la lista del estado local, como en las creaciones.
    _estado.update { s -> s.estudio?.let { e -> s.copy(estudio = e.copy(voces = e.voces.filterNot { it.id == id })) } ?: s }
}
