/*
 * Shows the top bar title, taken from the current state, on a single line that is cut with an
 * ellipsis when it is too long.
 */
package es.draneren.chat.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import es.draneren.chat.Estado

class TituloPantalla(
    private val estado: Estado,
) {

    @Composable
    fun Content() {

        // Laboratorio takes precedence over estudio, and estudio over the project name. With no
        // project, a blank chat title gives "Nuevo chat", and having no chat at all gives an empty
        // title.
        val titulo = when {
            estado.laboratorio != null -> "Laboratorio"
            estado.estudio != null -> "Estudio"
            // Sin nombre de proyecto se usa el título del chat
            else -> estado.proyecto?.nombre
                ?: estado.chat?.titulo?.ifBlank { "Nuevo chat" }
                ?: ""
        }

        Text(
            text = titulo,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
