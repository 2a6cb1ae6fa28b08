/*
 * Groups the chat UI's named colors into one immutable value with data-class equality and copy.
 */
package es.draneren.chat.ui

import androidx.compose.ui.graphics.Color

data class Colores(
    val suave: Color, val burbuja: Color, val superficie: Color, val borde: Color,
    val codigo: Color, val peligro: Color, val aviso: Color, val avisoFondo: Color,
    val marca: Color, val marcaSuave: Color,
    val texto: Color, val tinta: Color, val textoMarca: Color,
)
