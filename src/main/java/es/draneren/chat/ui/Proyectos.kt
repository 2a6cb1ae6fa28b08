/*
 * Composable building blocks for the chat and project screens: a context-usage meter with its
 * breakdown dialog, the card for a compacted-chat summary, dialogs to move a chat or name
 * something, the project editor, a sidebar row and a notice banner. k, miles and contextoLleno
 * turn a Contexto's token counts into short labels and a "nearly full" test, which Medidor and
 * DialogoContexto both use, so the pill and the dialog always agree. Each composable keeps only
 * its own UI state (selections, draft fields, open flags) and reports user actions through the
 * callbacks or the Acciones it receives. Colours always come from LocalColores.current.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.draneren.chat.Chat
import es.draneren.chat.Contexto
import es.draneren.chat.Mensaje
import es.draneren.chat.Proyecto
import es.draneren.chat.Vivo
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/** 1234 → "1,2K" (miles de 1024, con una decimal si hace falta). */
fun k(n: Int): String {
    // Zero or negative counts mean "unknown" and show as "?", so the meter never claims a real 0.
    if (n <= 0) return "?"
    // Below 1000 the exact number is shown; 1000 to 1023 go on to the K branch, where for example
    // 1000 / 1024 ≈ 0.98 rounds to 1 and prints "1K".
    if (n < 1000) return "$n"
    // Divides by 1024, so 1234 → 1.205: below 10 and 0.205 from the nearest integer, so it prints
    // "1,2K" with the Spanish comma; 2048 → 2.0 prints "2K" and 15000 → 14.6 prints "15K".
    val k = n / 1024.0
    // A partir de 10K, o si ya son miles casi enteras, sobra la decimal
    return if (k >= 10 || abs(k - k.roundToInt()) < 0.05) "${k.roundToInt()}K"
    else String.format(Locale("es", "ES"), "%.1fK", k)
}

/**
 * Full integer with the es-ES grouping separator, used where the dialog shows exact-looking counts
 * instead of the K shorthand.
 */
private fun miles(n: Int) = NumberFormat.getIntegerInstance(Locale("es", "ES")).format(n)

/**
 * Full means messages already fell out of the window or usage reached 85% of the limit; with
 * limite 8000 the threshold is 6800. A null Contexto is never full, while limite 0 counts as full
 * at any usage.
 */
fun contextoLleno(c: Contexto?) = c != null && (c.mensajesFuera > 0 || c.usado >= c.limite * 0.85)

/** uso / límite del contexto, coloreado según lo lleno que está */
@Composable
fun Medidor(c: Contexto, alPulsar: () -> Unit) {
    val colores = LocalColores.current
    // Guards against a zero limit, which would otherwise divide by zero.
    val frac = if (c.limite > 0) c.usado.toFloat() / c.limite else 0f
    // Order matters: the full check wins first, so dropped messages paint it red even at low
    // usage; e.g. 5000 / 8000 = 0.625 with nothing dropped gives the warning colour.
    val color = when {
        contextoLleno(c) -> colores.peligro
        frac >= 0.6f -> colores.aviso
        else -> colores.suave
    }
    // Pill-shaped button with a transparent fill, so only the border and the coloured text show.
    Surface(onClick = alPulsar, shape = RoundedCornerShape(999.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, colores.borde)) {
        Text("≈${k(c.usado)} / ${k(c.limite)}",
             color = color, fontSize = 12.sp,
             fontFamily = FontFamily.Monospace,
             fontWeight = FontWeight.SemiBold,
             modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp))
    }
}

/**
 * Detail dialog for the context: total against limit, a bar, the per-source breakdown and notes.
 * Pressing compact only calls alCompactar; closing is left to the caller, and the button stays
 * disabled unless puedeCompactar.
 */
@Composable
fun DialogoContexto(c: Contexto, puedeCompactar: Boolean, alCompactar: () -> Unit,
                    alCerrar: () -> Unit) {
    val colores = LocalColores.current
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = { TextButton(onClick = alCerrar) { Text("hecho") } },
        dismissButton = {
            TextButton(onClick = alCompactar, enabled = puedeCompactar) { Text("compactar Copilot") }
        },
        title = { Text("Contexto Copilot", fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("≈${miles(c.usado)} de ${miles(c.limite)} tokens",
                       fontFamily = FontFamily.Monospace,
                       fontWeight = FontWeight.SemiBold)
                // max(1, limite) avoids dividing by zero and coerceIn keeps the bar at most full
                // when usage exceeds the limit.
                LinearProgressIndicator(
                    progress = { (c.usado.toFloat() / max(1, c.limite)).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = colores.borde
                )
                // Sources with zero tokens are dropped, so a chat without project memory or
                // summary lists only what it actually sends.
                listOf(
                    "Instrucciones de base" to c.sistema,
                    "Instrucciones del proyecto" to c.instrucciones,
                    "Memoria del proyecto" to c.memoria,
                    "Resumen (chat compactado)" to c.resumen,
                    "Mensajes" to c.mensajes
                ).filter { it.second > 0 }.forEach { (quien, tokens) ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text(quien, Modifier.weight(1f), fontSize = 14.sp)
                        Text("≈${miles(tokens)}",
                              color = colores.suave,
                              fontSize = 13.sp,
                              fontFamily = FontFamily.Monospace)
                    }
                    HorizontalDivider(color = colores.borde)
                }
                // A maxModelo of 0 or less is treated as unknown and shown as "?".
                Text("El modelo admite hasta ${if (c.maxModelo > 0) miles(c.maxModelo) else "?"} tokens; " +
                      "este chat usa ${miles(c.limite)} (tu límite).",
                      color = colores.suave, fontSize = 13.sp)
                // Shown only while messages are being left out, explaining why compacting helps.
                if (c.mensajesFuera > 0) {
                    Text("${c.mensajesFuera} mensajes antiguos ya no caben y el modelo no los ve. " +
                          "Compactar los resume para que no se pierdan.",
                          color = colores.aviso, fontSize = 13.sp)
                }
                if (c.compactado) {
                    Text("Este chat ya se compactó: el modelo ve el último resumen y lo de después.",
                          color = colores.suave, fontSize = 13.sp)
                }
                Text("Las cifras son estimaciones (≈), con los caracteres por token que mide cada modelo " +
                      "en sus respuestas.", color = colores.suave, fontSize = 12.sp)
            }
        }
    )
}

/** tarjeta de un mensaje que es un resumen del chat compactado */
@Composable
fun TarjetaResumen(mensaje: Mensaje, vivo: Vivo?) {
    // The expanded flag is keyed by the message id, so each summary card keeps its own state and a
    // different message starts fresh.
    val colores = LocalColores.current
    // abierta de entrada si el resumen se está generando
    var expandido by remember(mensaje.id) { mutableStateOf(vivo != null) }
    // While a summary is being generated the live text replaces the stored content.
    val texto = vivo?.texto ?: mensaje.contenido
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(colores.superficie, RoundedCornerShape(14.dp))
            .clickable { expandido = !expandido }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The live state is checked before estado, so a card that is generating never shows the
        // done or error text; any other estado counts as stopped.
        Text(when {
            vivo != null -> "Compactando el chat…"
            // The arrow shows whether the card is open and appears only for a finished summary.
            mensaje.estado == "hecho" -> "Chat compactado aquí: desde este punto, el modelo " +
                "solo ve este resumen ${if (expandido) "▾" else "›"}"
            mensaje.estado == "error" -> "No se pudo compactar: ${mensaje.error}"
            else -> "Compactado detenido"
        }, color = colores.suave, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // todavía sin texto: indicador de espera
        if (vivo != null && texto.isEmpty()) {
            // Waiting indicator until the first text arrives; with vivo.delante above 0 it shows
            // the queue position, otherwise that the conversation is being read.
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = colores.suave)
                Spacer(Modifier.size(10.dp))
                Text(if (vivo.delante > 0) "En cola: ${vivo.delante} por delante" else "Leyendo la conversación…",
                      color = colores.suave, fontSize = 14.sp)
            }
        }
        // Content renders only when opened and non-empty, so a collapsed or still-empty card stays
        // one line.
        if (expandido && texto.isNotEmpty()) {
            Markdown(texto)
        }
    }
}

/**
 * Radio list for picking a chat's project, with the empty string standing for "no project".
 */
@Composable
fun DialogoMover(proyectos: List<Proyecto>, actual: String?, alMover: (String) -> Unit, alCerrar: () -> Unit) {
    // A null current project maps to "", which selects the loose-chat option prepended to the
    // list.
    var elegido by remember { mutableStateOf(actual ?: "") }
    // Confirming always closes first and then reports the choice, even when it equals the current
    // project.
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = {
            TextButton(onClick = { alCerrar(); alMover(elegido) }) { Text("mover") }
        },
        dismissButton = { TextButton(onClick = alCerrar) { Text("cancelar") } },
        title = { Text("Mover a…") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
                (listOf("" to "Ningún proyecto (chat suelto)") + proyectos.map { it.id to it.nombre }).forEach { (id, etiqueta) ->
                    Row(modifier = Modifier.fillMaxWidth().selectable(
                            selected = elegido == id, onClick = { elegido = id }).padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The radio and the whole row both set the choice, so tapping the label
                        // works too.
                        RadioButton(selected = elegido == id, onClick = { elegido = id })
                        Text(etiqueta)
                    }
                }
            }
        }
    )
}

/**
 * Asks for a name and reports it on create; the text is passed as typed, without trimming.
 */
@Composable
fun DialogoNombre(titulo: String, alAceptar: (String) -> Unit, alCerrar: () -> Unit) {
    // rememberSaveable keeps the draft across configuration changes while the dialog is open.
    var nombre by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = {
            TextButton(enabled = nombre.isNotBlank(), onClick = { alCerrar(); alAceptar(nombre) }) {
                Text("crear")
            }
        },
        dismissButton = { TextButton(onClick = alCerrar) { Text("cancelar") } },
        title = { Text(titulo) },
        text = {
            OutlinedTextField(value = nombre, onValueChange = { nombre = it }, singleLine = true,
                placeholder = { Text("nombre") })
        }
    )
}

/**
 * Project editor: name, instructions and memory fields, save and new-chat buttons, the project's
 * chats and a confirmed delete. Edits stay local until "guardar" sends all three values together
 * to a.guardarProyecto.
 */
@Composable
fun VistaProyecto(p: Proyecto, chats: List<Chat>, aviso: String?, a: Acciones, modifier: Modifier) {
    val colores = LocalColores.current
    // estado local salvado por proyecto; la memoria se recarga en el cuadro
    // cuando cambia en el proyecto.
    var nombre by rememberSaveable(p.id) { mutableStateOf(p.nombre) }
    // Keyed by p.id so drafts reset when another project is shown but survive recomposition and
    // configuration changes.
    var instrucciones by rememberSaveable(p.id) { mutableStateOf(p.instrucciones) }
    // Also keyed by p.memoria: when the stored memory changes, for example after a chat rewrites
    // it, the field reloads and any unsaved memory edit is discarded.
    var memoria by rememberSaveable(p.id, p.memoria) { mutableStateOf(p.memoria) }
    // Plain remember, so the delete confirmation does not survive a configuration change.
    var borrando by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (aviso != null) {
            Text(aviso, modifier = Modifier.fillMaxWidth()
                    .background(colores.superficie, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                  color = colores.suave, fontSize = 14.sp)
        }
        // Input is cut with take: 80 characters for the name, 4000 for instructions and memory;
        // anything pasted beyond that is dropped.
        OutlinedTextField(value = nombre, onValueChange = { nombre = it.take(80) },
                          modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Nombre") })
        OutlinedTextField(value = instrucciones, onValueChange = { instrucciones = it.take(4000) },
                          modifier = Modifier.fillMaxWidth().heightIn(min = 110.dp),
                          label = { Text("Instrucciones del proyecto") },
                          supportingText = { Text("Se mandan en cada chat del proyecto, tras las del sitio.") })
        // The supporting text switches while p.actualizandoMemoria is true to warn that the field
        // will reload by itself.
        OutlinedTextField(value = memoria, onValueChange = { memoria = it.take(4000) },
                          modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp),
                          label = { Text("Memoria del proyecto") },
                          supportingText = { Text(
                              if (p.actualizandoMemoria) "Actualizándose con un chat… (se recarga sola)"
                              else "Lo que el proyecto recuerda entre chats. La escribes tú o la rehace el modelo desde un chat.") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { a.guardarProyecto(nombre, instrucciones, memoria) },
                   shape = RoundedCornerShape(999.dp)) { Text("guardar") }
            OutlinedButton(onClick = a.nuevoChatEnProyecto, shape = RoundedCornerShape(999.dp)) {
                Text("+ nuevo chat en este proyecto")
            }
        }
        Text("Chats del proyecto (${chats.size})",
              fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
        if (chats.isEmpty()) {
            Text("Aún no hay chats. Empieza uno o mueve uno existente desde su menú ⋮.",
                  color = colores.suave, fontSize = 14.sp)
        }
        // Each row opens its chat by id; blank titles show as "Nuevo chat".
        chats.forEach { c ->
            Text(c.titulo.ifBlank { "Nuevo chat" },
                  modifier = Modifier.fillMaxWidth().clickable { a.abrir(c.id) }.padding(vertical = 10.dp))
            HorizontalDivider(color = colores.borde)
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = { borrando = true }) {
            Text("borrar proyecto", color = colores.peligro, fontSize = 14.sp)
        }
        // Both buttons close the confirmation; only "borrar" calls a.borrarProyecto, after
        // closing.
        if (borrando) {
            AlertDialog(onDismissRequest = { borrando = false },
                confirmButton = { TextButton(onClick = { borrando = false; a.borrarProyecto() }) { Text("borrar", color = colores.peligro) } },
                dismissButton = { TextButton(onClick = { borrando = false }) { Text("cancelar") } },
                title = { Text("¿Borrar el proyecto «${p.nombre}»?") },
                text = { Text("Sus chats sueltan el proyecto; no se borran. La memoria desaparece para siempre.") })
        }
    }
}

/**
 * Sidebar row for a project: highlighted when selected, with the name on one line and the chat
 * count at the end.
 */
@Composable
fun FilaProyectoLateral(proyecto: Proyecto, seleccionado: Boolean, alPulsar: () -> Unit) {
    val colores = LocalColores.current
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (seleccionado) colores.superficie else Color.Transparent,
                        RoundedCornerShape(9.dp))
            .clickable(onClick = alPulsar)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("▣ ", color = colores.suave, fontSize = 14.sp)
        // weight(1f) takes the free width, pushing the count to the right edge.
        Text(proyecto.nombre, modifier = Modifier.weight(1f), fontSize = 15.sp, maxLines = 1)
        Text(proyecto.chats.toString(), color = colores.suave, fontSize = 13.sp)
    }
}

/**
 * Full-width notice with a single action button at its end.
 */
@Composable
fun AvisoConAccion(texto: String, boton: String, alPulsar: () -> Unit) {
    val colores = LocalColores.current
    // The bottom padding comes before the background, so the gap lies outside the coloured box;
    // the small end padding keeps the button close to its edge.
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
            .background(colores.superficie, RoundedCornerShape(12.dp))
            .padding(start = 14.dp, top = 2.dp, end = 4.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(texto, modifier = Modifier.weight(1f), color = colores.suave, fontSize = 14.sp)
        TextButton(onClick = alPulsar) { Text(boton, fontWeight = FontWeight.SemiBold) }
    }
}
