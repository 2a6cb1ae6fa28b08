/*
 * Saves project edits on the server, shows the returned project with a notice, then reloads the
 * list.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Guardar un proyecto y recargar la lista. */
internal suspend fun AppVM.guardarProyecto(
    api: Api,
    p: Proyecto,
    nombre: String,
    instrucciones: String,
    memoria: String,
) {
    val guardado = api.guardarProyecto(p.id, nombre, instrucciones, memoria)
    _estado.update { it.copy(aviso = "Proyecto guardado.", proyecto = guardado) }
    refrescarLista()
}
