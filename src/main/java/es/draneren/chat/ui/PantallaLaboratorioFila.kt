/*
 * Adapts one TrabajoLab held at construction into a single lazy-list entry.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import es.draneren.chat.TrabajoLab

/** Una fila de la cola: [Item] muestra el trabajo mediante [FilaCola]. */
class PantallaLaboratorioFila(private val t: TrabajoLab) {
    @Composable
    fun LazyItemScope.Item() { FilaCola(t) }
}
