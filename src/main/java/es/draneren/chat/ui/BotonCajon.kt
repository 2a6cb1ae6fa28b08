/*
 * Shows the menu icon button that opens the navigation drawer when it is tapped.
 */
package es.draneren.chat.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BotonCajon(
    private val ambito: CoroutineScope,
    private val cajon: DrawerState,
) {

    @Composable
    fun Content() {

        // DrawerState.open() is a suspend function, so the click launches it in ambito. The lambda
        // is remembered per ambito and cajon, so IconButton gets the same onClick across
        // recompositions.
        val abrirCajon: () -> Unit = remember(ambito, cajon) {
            {
                ambito.launch { cajon.open() }
            }
        }

        IconButton(
            onClick = abrirCajon,
            content = { IconoMenu() },
        )
    }
}
