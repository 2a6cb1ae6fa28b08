package es.draneren.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Texto del botón Borrar
internal fun TarjetaCreacionBorrar(
    colores: Colores
): @Composable RowScope.() -> Unit = {
    Text("Borrar", color = colores.peligro)
}
