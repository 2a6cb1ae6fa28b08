/*
 * Fills the navigation drawer's column with Lateral and passes it a callback that closes the
 * drawer.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import es.draneren.chat.Estado
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PantallaPrincipalCajon(
    private val estado: Estado,
    private val acciones: Acciones,
    private val ambito: CoroutineScope,
    private val cajon: DrawerState,
) {

    @Composable
    fun ColumnScope.Content() {

        // DrawerState.close() is a suspend function, so the callback launches it in ambito instead
        // of calling it directly. Remembering the callback per ambito and cajon keeps the same
        // lambda across recompositions.
        val cerrarCajon: () -> Unit = remember(ambito, cajon) {
            {
                ambito.launch { cajon.close() }
            }
        }

        Lateral(
            estado,
            acciones,
            cerrarCajon,
        )
    }
}
