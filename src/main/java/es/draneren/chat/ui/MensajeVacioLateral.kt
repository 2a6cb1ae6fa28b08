/*
 * Shows the side panel's empty-list message and picks its wording from the current search text.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.draneren.chat.Estado

class MensajeVacioLateral(
    private val estado: Estado,
    private val colores: Colores,
) {

    @Composable
    fun Content() {

        // A search made only of spaces counts as blank, so it shows the no-chats text rather than
        // the no-match text.
        val mensaje = if (estado.busqueda.isBlank()) {
            "Aún no tienes chats."
        } else {
            "Nada coincide con la búsqueda."
        }

        Text(
            text = mensaje,
            modifier = Modifier.padding(10.dp),
            color = colores.suave,
        )
    }
}
