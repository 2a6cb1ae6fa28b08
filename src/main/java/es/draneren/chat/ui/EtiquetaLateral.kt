/*
 * Draws a small section heading for the side panel: the given text upper-cased, in the soft
 * colour, at 11 sp semi-bold, with more padding above than below.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class EtiquetaLateral(
    private val texto: String,
    private val colores: Colores,
) {

    @Composable
    fun Content() {

        Text(
            text = texto.uppercase(),
            modifier = Modifier.padding(
                start = 10.dp,
                top = 14.dp,
                bottom = 4.dp,
            ),
            color = colores.suave,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
