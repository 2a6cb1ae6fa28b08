/*
 * Supplies one lazy-list item that draws a fixed placeholder line, colored with the Colores passed
 * in at construction.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class PantallaLaboratorioNada(private val c: Colores) {
    @Composable
    fun LazyItemScope.Item() {
        Text("Nada en cola.", color = c.suave, fontSize = 14.sp)
    }
}
