/*
 * Draws the show/hide button's label from a state the caller holds.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** Contenido del botón "Ver/Ocultar" del campo. */
@Composable
internal fun RowScope.CampoVerBoton(ver: MutableState<Boolean>) {
    // Reading ver.value makes this recompose when it changes: true shows "Ocultar", false shows
    // "Ver".
    Text(if (ver.value) "Ocultar" else "Ver", fontSize = 13.sp)
}
