/*
 * Creates an item of the given type and text, puts it first in the open studio's list while
 * clearing any notice, then watches its progress.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/** Crea una creación en el estudio abierto, la pone la primera de su lista y vigila cómo va.
 *
 *  Si no hay estudio abierto, el estado no cambia. */
suspend fun AppVM.crearEstudio(api: Api, tipo: String, texto: String, opciones: Map<String, String>) {
    val recien = api.crear(tipo, texto, opciones)
    _estado.update {
        it.estudio?.let { estudio ->
            it.copy(aviso = null, estudio = estudio.copy(creaciones = listOf(recien) + estudio.creaciones))
        } ?: it
    }
    vigilarEstudio()
}
