/*
 * Draws the header row of a project list: a PROYECTOS caption that takes the free width, followed
 * by a small add button. Tapping the button only sets the shared creando flag to true, and this
 * row never sets it back to false.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LateralItem(
    private val colores: Colores,
    private val creando: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only start and top padding are applied, so the button sits at the row's end edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, top = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the caption fill whatever width the 30dp button leaves, pushing the
            // button to the end of the row.
            Text(
                text = "PROYECTOS",
                modifier = Modifier.weight(1f),
                color = colores.suave,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Setting the flag is the button's only effect, so pressing it while the flag is
            // already true changes nothing.
            IconButton(
                onClick = {
                    creando.value = true
                },
                modifier = Modifier.size(30.dp)
            ) {
                // The 18dp icon sits inside the 30dp button and uses the caption's suave color.
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = "Nuevo proyecto",
                    modifier = Modifier.size(18.dp),
                    tint = colores.suave
                )
            }
        }
    }
}
