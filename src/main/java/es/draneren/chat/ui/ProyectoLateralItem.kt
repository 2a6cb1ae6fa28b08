/*
 * Renders one project row in the side list, marked selected when its id matches the open project;
 * clicking opens that project and then runs cerrar.
 */
package es.draneren.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import es.draneren.chat.Estado
import es.draneren.chat.Proyecto

class ProyectoLateralItem(
    private val proyecto: Proyecto,
    private val estado: Estado,
    private val acciones: Acciones,
    private val cerrar: () -> Unit,
) {

    @Composable
    fun Content() {

        val seleccionado = proyecto.id == estado.proyecto?.id

        // Keyed on all three captured values, so the lambda is rebuilt only when one of them
        // changes and never keeps a stale reference.
        val onClick = remember(acciones, proyecto, cerrar) {

            {
                acciones.abrirProyecto(proyecto.id)

                cerrar()
            }
        }

        FilaProyectoLateral(
            proyecto,
            seleccionado,
            onClick,
        )
    }
}
