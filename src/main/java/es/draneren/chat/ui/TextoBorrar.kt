/*
 * Renders the fixed label "Borrar" in the palette's peligro color; the RowScope receiver limits
 * calls to Row content.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** El texto "Borrar" de un botón de borrar, con el color de peligro. */
@Composable
internal fun RowScope.TextoBorrar(col: Colores) {
    Text("Borrar", color = col.peligro)
}
