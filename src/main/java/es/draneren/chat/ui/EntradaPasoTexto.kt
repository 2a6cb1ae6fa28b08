/*
 * Shows a step's entrada string as 13 sp monospaced text, relying on Text's defaults for wrapping
 * and overflow.
 */
package es.draneren.chat.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

import es.draneren.chat.Paso

/** Entrada del paso en monoespaciado. */
@Composable
internal fun EntradaPasoTexto(p: Paso) {
    Text(p.entrada, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
}
