/*
 * Helpers here read and write Compose state for a message composer, and they gate sending behind a
 * one-time notice for experimental users. redactorNecesita decides whether the notice is due.
 * Picking a user stores it in a state slot. redactorAlConfirmar records that the notice was seen,
 * clears that slot and sends any deferred text. Selector draws a pill-shaped button that opens a
 * dropdown of value/label pairs, and IconoMenu draws a small tinted icon.
 */
package es.draneren.chat.ui

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.draneren.chat.ModeloUsuario

private fun redactorTexto(state: MutableState<String>): String = state.value

private fun redactorUsuario(state: MutableState<ModeloUsuario?>): ModeloUsuario? = state.value

private fun redactorFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setRedactorFlag(state: MutableState<Boolean>, valor: Boolean) { state.value = valor }

// True when the user is experimental and its notice has been neither shown this session nor dismissed for good.
private fun redactorNecesita(list: SnapshotStateList<String>, preferences: SharedPreferences, usuario: ModeloUsuario?): Boolean = usuario != null && usuario.experimental && !list.contains(usuario.nombre) && !preferences.getBoolean("experimental-visto:" + usuario.nombre, false)

/**
 * Uses the same "experimental-visto:" key that redactorNecesita reads, so after confirming, that
 * check returns false for this name.
 */
private fun redactorAlConfirmar(
    list: SnapshotStateList<String>,
    usuario: ModeloUsuario,
    preferences: SharedPreferences,
    acciones: Acciones,
    seleccionado: MutableState<ModeloUsuario?>,
    pendiente: MutableState<Boolean>,
    texto: MutableState<String>,
    recordar: Boolean,
) {
    // The name is added before anything else, so the notice counts as seen for this session even
    // when recordar is false.
    list.add(usuario.nombre)
    // Only when recordar is true is the flag persisted, via an asynchronous apply, so the notice
    // stays dismissed across sessions.
    if (recordar) preferences.edit().putBoolean("experimental-visto:" + usuario.nombre, true).apply()
    // Setting the selected user to null is what ends the notice state that redactorSeleccionar
    // started.
    setRedactorUsuario(seleccionado, null)
    if (redactorFlag(pendiente)) {
        // The pending flag is reset before sending, so a repeated confirm cannot send the same
        // text twice.
        setRedactorFlag(pendiente, false)
        // The current text is sent, and the field is cleared only inside the callback handed to
        // enviar.
        acciones.enviar(redactorTexto(texto)) { setRedactorTexto(texto, "") }
    }
}

/**
 * Stores the user in the slot that redactorAlConfirmar later resets to null.
 */
private fun redactorSeleccionar(usuario: ModeloUsuario, state: MutableState<ModeloUsuario?>) { setRedactorUsuario(state, usuario) }

@Composable private fun Selector(
    texto: String, opciones: List<Pair<String, String>>, activo: Boolean, alElegir: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colores = localColores.current
    // Kept with remember so that each Selector keeps its own open or closed state across
    // recompositions.
    var abierto by remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .clickable(enabled = activo) { abierto = true }
                .background(Color.Transparent, RoundedCornerShape(999.dp))
                .padding(1.dp)
                .widthIn(max = 200.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        ) {
            // A 999.dp corner radius is far above the pill's height, so both ends come out fully
            // round.
            Surface(shape = RoundedCornerShape(999.dp), color = Color.Transparent, border = BorderStroke(1.dp, colores.borde)) {
                Text(
                    "$texto ▾", Modifier.padding(horizontal = 11.dp, vertical = 5.dp),
                    color = if (activo) colores.suave else colores.borde, fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
        }
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // Each pair is (valor, etiqueta): the label is shown, but alElegir receives the value,
            // after the menu closes.
            opciones.forEach { (valor, etiqueta) ->
                DropdownMenuItem(text = { Text(etiqueta, fontSize = 15.sp) }, onClick = { abierto = false; alElegir(valor) })
            }
        }
    }
}

/**
 * The null content description leaves the icon unlabelled for accessibility services, and the
 * default tint comes from the current colour scheme.
 */
@Composable private fun IconoMenu(icono: String, color: Color = localColores.current.suave) {
    Icon(iconoDraneren(icono), null, Modifier.size(20.dp), tint = color)
}
