/*
 * Draws the chat's message bubbles in Compose: the user's message with its attachments, a copy
 * action and an inline edit mode, and the assistant's reply. Respuesta takes each part of the
 * reply (reasoning, tool steps, text) from the live Vivo state when one exists and otherwise from
 * the stored Mensaje. That lets one layout serve both while the reply is generated and after it
 * ends. The footer with copy, regenerate and metrics appears only once vivo is null. The reasoning
 * block and Pasos keep their open or closed state keyed by message id, and ImagenAdjunta loads
 * attachment bytes through the caller's suspend loader.
 */
package es.draneren.chat.ui

import android.graphics.BitmapFactory
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.draneren.chat.Mensaje
import es.draneren.chat.Paso
import es.draneren.chat.Vivo
import java.text.NumberFormat
import java.util.Locale

// Burbujas de mensaje: la del usuario (con edición/copia) y la respuesta del
// asistente (pensamiento, paso a paso de herramientas, Markdown en streaming y
// métricas).

@Composable
fun MensajeUsuario(
    m: Mensaje,
    esUltimo: Boolean,
    editando: Boolean,
    puedeEditar: Boolean,
    alEditar: () -> Unit,
    alCancelar: () -> Unit,
    alGuardar: (String) -> Unit,
    imagen: suspend (String) -> ByteArray?,
) {
    val c = LocalColores.current
    val copia = LocalClipboardManager.current

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        // Edit mode needs both esUltimo and editando. Any other combination falls through to the
        // read-only bubble, so editando alone never shows the editor.
        if (esUltimo && editando) {
            // Edición: el mismo texto en un cuadro editable, en estado local guardable.
            var draft by rememberSaveable { mutableStateOf(m.contenido) }
            // draft is seeded from m.contenido only when it is first remembered, and
            // rememberSaveable keeps it across configuration changes. If contenido changes later
            // while the editor is open, the box does not pick up the change.
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 90.dp),
                shape = RoundedCornerShape(16.dp),
            )
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = alCancelar,
                    shape = RoundedCornerShape(999.dp),
                ) { Text("Cancelar") }
                // Enviar stays disabled while the draft is empty or only whitespace. The draft is
                // passed to alGuardar exactly as typed, with no trimming.
                Button(
                    onClick = { alGuardar(draft) },
                    enabled = draft.isNotBlank(),
                    shape = RoundedCornerShape(999.dp),
                ) { Text("Enviar") }
            }
        } else {
            // Attachments are drawn above the text. Only tipo "imagen" gets a thumbnail; every
            // other type becomes a small chip showing its name.
            if (m.adjuntos.isNotEmpty()) {
                Row(
                    Modifier.padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (a in m.adjuntos) {
                        if (a.tipo == "imagen") {
                            ImagenAdjunta(a.id, a.nombre, imagen)
                        } else {
                            Text(
                                "📄 " + a.nombre,
                                Modifier
                                    .background(c.burbuja, RoundedCornerShape(10.dp))
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
            }
            // An empty contenido skips the bubble entirely, so a message made only of attachments
            // shows just its thumbnails or chips.
            if (m.contenido.isNotEmpty()) {
                SelectionContainer {
                    Text(
                        m.contenido,
                        Modifier
                            .widthIn(max = 520.dp)
                            .background(c.burbuja, RoundedCornerShape(22.dp))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 23.sp),
                    )
                }
            }
            // Acciones bajo la burbuja, alineadas a la derecha (lado del usuario).
            Row {
                // Copiar is shown whenever the editor is closed. Editar also needs esUltimo and
                // puedeEditar.
                Accion(texto = "Copiar", onClick = { copia.setText(AnnotatedString(m.contenido)) })
                if (esUltimo && puedeEditar) Accion(texto = "Editar", onClick = alEditar)
            }
        }
    }
}

@Composable
private fun Accion(texto: String, onClick: () -> Unit) {
    // Shared small action button with narrow horizontal padding and the muted text colour, used
    // under both kinds of bubble.
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp)) {
        Text(texto, color = LocalColores.current.suave, fontSize = 13.sp)
    }
}

/** Duración legible: "45 s" o "2 min 10 s". */
fun duracion(ms: Long): String {
    // Rounds to the nearest second and never goes below 1. For example, 0 ms gives "1 s", 1499 ms
    // gives (1999)/1000 = 1, and 130400 ms gives 130900/1000 = 130 seconds.
    val s = maxOf(1L, (ms + 500) / 1000)
    // From 60 seconds upward it splits into minutes and the remainder, so 130 becomes "2 min 10
    // s". Seconds are printed even when zero, as in "1 min 0 s".
    return if (s < 60) "$s s" else "${s / 60} min ${s % 60} s"
}

/**
 * Maps tool identifiers to readable labels for the step headers. Pasos falls back to the raw
 * identifier for any tool not listed here.
 */
private val NOMBRES_HERR = mapOf(
    "ejecutar_comando" to "Ejecutó un comando",
    "listar_archivos" to "Miró los archivos",
    "leer_archivo" to "Leyó un archivo",
    "escribir_archivo" to "Escribió un archivo",
    "buscar_web" to "Buscó en internet",
    "leer_pagina" to "Leyó una página",
)

fun numero(n: Double, decimales: Int = 0): String {
    // A new formatter is built on every call and uses the es-ES locale, so the decimal separator
    // is a comma.
    val f = NumberFormat.getNumberInstance(Locale("es", "ES"))
    f.maximumFractionDigits = decimales
    // Minimum and maximum fraction digits are equal, so the digit count is fixed and trailing
    // zeros are kept. For example, numero(5.0, 1) gives "5,0" and numero(12.34, 1) gives "12,3".
    f.minimumFractionDigits = decimales
    return f.format(n)
}

/** Texto que "late" (p. ej. «Pensando…») para señalar actividad en curso. */
@Composable
private fun Latiendo(s: String) {
    // Alpha runs from 0.35 to 1 over 900 ms and then reverses, repeating forever while the
    // composable is shown.
    val a by rememberInfiniteTransition(label = "latido").animateFloat(
        initialValue = 0.35f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "alfa",
    )
    Text(s, Modifier.alpha(a), color = LocalColores.current.suave, fontSize = 14.sp)
}

@Composable
fun Respuesta(
    m: Mensaje,
    vivo: Vivo?,
    puedeRegenerar: Boolean,
    alRegenerar: () -> Unit,
    transform: (String) -> String = { it },  // formato del nombre del modelo
) {
    val c = LocalColores.current
    val copia = LocalClipboardManager.current
    // Con respuesta en vivo manda el estado efímero; si no, lo del historial.
    val pensamiento = vivo?.pensamiento ?: m.pensamiento
    // When vivo exists its texto is used even if it is empty. The stored contenido is therefore
    // never mixed into a reply that is still being generated.
    val texto = vivo?.texto ?: m.contenido
    val pasos = vivo?.pasos ?: m.pasos

    Column(
        Modifier.fillMaxWidth().animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Bloque de pensamiento plegable (arranca plegado), con la duración en la cabecera.
        if (pensamiento.isNotEmpty()) {
            // The open flag is keyed by m.id and starts collapsed. It is plain remember, so it
            // resets when the id changes or the composable leaves composition.
            var abierto by remember(m.id) { mutableStateOf(false) }
            Row(
                Modifier
                    .clickable { abierto = !abierto }
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Etiqueta "Pensó durante 45 s" cuando ya hay texto o terminó;
                // durante el pensar en vivo, "Pensando…" pulsado.
                if (vivo == null || vivo.texto.isNotEmpty()) {
                    // For a live reply the elapsed time ends at finPensar once that is set, and
                    // otherwise at the current clock. It is only recomputed on recomposition, so
                    // it does not tick on its own. For example, inicio 1000 and finPensar 46000
                    // give 45000 ms, shown as "Pensó durante 45 s".
                    val ms = vivo?.let {
                        (if (it.finPensar > 0) it.finPensar else System.currentTimeMillis()) - it.inicio
                    } ?: m.pensamientoMs
                    // A stored pensamientoMs of zero or below gives the generic "Razonamiento"
                    // label instead of a duration.
                    val titulo = when { ms > 0 -> "Pensó durante ${duracion(ms)}"; else -> "Razonamiento" }
                    Text(titulo, color = c.suave, fontSize = 14.sp)
                } else {
                    // The pulsing label shows only while a live reply has reasoning but no answer
                    // text yet.
                    Latiendo("Pensando…")
                }
                Text(if (abierto) "  ▾" else "  ›", color = c.suave, fontSize = 14.sp)
            }
            if (abierto) {
                // Razonamiento sin recuadro: texto suave con una línea fina a la izquierda.
                Row {
                    // A thin vertical rule at least 20 dp tall marks the reasoning block in place
                    // of a border.
                    Box(
                        Modifier
                            .width(2.dp)
                            .heightIn(min = 20.dp)
                            .background(c.borde),
                    )
                    Text(
                        pensamiento,
                        Modifier.padding(start = 12.dp),
                        color = c.suave,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
        }

        // Paso a paso de las herramientas que usó (si llamó a alguna).
        if (pasos.isNotEmpty()) {
            // enCurso is true while the reply is live and has no text yet. It adds an ellipsis to
            // the tools header to show work is still going on.
            Pasos(pasos, enCurso = vivo != null && texto.isEmpty(), id = m.id)
        }

        // Estado de carga: antes del primer texto, si no hay nada que enseñar todavía.
        if (vivo != null && texto.isEmpty() && pensamiento.isEmpty() && pasos.isEmpty()) {
            // The spinner appears only for a live reply that has nothing else to show yet: no
            // text, no reasoning and no steps.
            Row(
                Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = c.suave,
                )
                Spacer(Modifier.width(10.dp))
                // The checks run in order: maintenance, then reconnecting, then the queue position
                // (only when not generating). The else branch, "Cargando el modelo…", also covers
                // generating with no output yet and a queue position of zero.
                val etiqueta = when {
                    vivo.mantenimiento -> "Servidor en mantenimiento: tu mensaje sigue en la cola."
                    vivo.reconectando -> "Reconectando…"
                    !vivo.generando && vivo.delante == 1 -> "En cola: hay 1 respuesta por delante"
                    !vivo.generando && vivo.delante > 1 -> "En cola: hay ${vivo.delante} respuestas por delante"
                    else -> "Cargando el modelo…"
                }
                Text(etiqueta, color = c.suave, fontSize = 15.sp)
            }
        }

        // Respuesta Markdown, seleccionable (deja elegir parte del texto y copiarlo).
        if (texto.isNotEmpty()) {
            SelectionContainer {
                // texto grows as the stream arrives, and the same Markdown composable redraws it
                // inside the selection container.
                Markdown(texto)
            }
        }

        // Pie de la burbuja: solo cuando ya terminó (no mientras se genera).
        if (vivo == null) {
            // Estado terminal de error o detenido, aparte del texto de la respuesta.
            when (m.estado) {
                "error" -> Text(
                    m.error.ifBlank { "No se pudo generar la respuesta." },
                    color = c.peligro, fontSize = 15.sp,
                )
                "parado" -> Text(
                    "Respuesta detenida.",
                    color = c.suave, fontSize = 14.sp, fontStyle = FontStyle.Italic,
                )
            }
            // Acciones: copiar (si hay texto) y regenerar (si se permite), con modelo y métricas.
            Row(
                Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Copy is offered only when there is stored content. Since vivo is null here,
                // contenido is the same text that was just drawn.
                if (m.contenido.isNotEmpty()) {
                    Accion(texto = "Copiar", onClick = { copia.setText(AnnotatedString(m.contenido)) })
                }
                if (puedeRegenerar) {
                    // The label reads "Reintentar" after an error and "Regenerar" otherwise. Both
                    // run the same alRegenerar callback.
                    Accion(
                        texto = if (m.estado == "error") "Reintentar" else "Regenerar",
                        onClick = alRegenerar,
                    )
                }
                // Modelo y métricas en una sola línea de texto plano.
                val mets = buildList {
                    // transform is applied only to the model name, not to the numeric metrics.
                    if (m.modelo.isNotEmpty()) add(transform(m.modelo))
                    // Throughput is shown with one decimal and token count with none. Each part
                    // appears only when positive and they are joined with " · ", giving for
                    // example "modelo · 12,3 tok/s · 512 tokens".
                    if (m.tokS > 0) add("${numero(m.tokS, 1)} tok/s")
                    if (m.tokensSalida > 0) add("${numero(m.tokensSalida.toDouble())} tokens")
                }
                if (mets.isNotEmpty()) {
                    Text(mets.joinToString(" · "), Modifier.padding(start = 6.dp), color = c.suave, fontSize = 12.sp)
                }
            }
        }
    }
}

/** Bloque plegable "Usó N herramienta(s)": al abrirlo aparecen todos los pasos.
 *  Arranca plegado y se recuerda por id de mensaje. */
@Composable
private fun Pasos(lista: List<Paso>, enCurso: Boolean, id: Long) {
    val c = LocalColores.current
    // The open state is keyed by the message id, like the reasoning block, and starts collapsed.
    var abierto by remember(id) { mutableStateOf(false) }
    Row(
        Modifier
            .clickable { abierto = !abierto }
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val n = lista.size
        // Chooses singular or plural by count, so one step reads "1 herramienta" and three read "3
        // herramientas".
        val titulo = "🛠 Usó " + if (n == 1) "1 herramienta" else "$n herramientas"
        Text(if (enCurso) "$titulo…" else titulo, color = c.suave, fontSize = 14.sp)
        Text(if (abierto) "  ▾" else "  ›", color = c.suave, fontSize = 14.sp)
    }
    // Returning early when collapsed skips composing every step's input and output.
    if (!abierto) return
    // Actividad etiquetada, sin recuadro: lo ejecutado con sus salidas en monoespaciada.
    Row {
        Box(Modifier.width(2.dp).heightIn(min = 20.dp).background(c.borde))
        Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (p in lista) {
                val cab = buildString {
                    // The header joins the readable tool name, the duration (only when ms is
                    // positive) and a "falló" marker when the step failed.
                    append(NOMBRES_HERR[p.herramienta] ?: p.herramienta)
                    if (p.ms > 0) append(" · ").append(duracion(p.ms))
                    if (p.error) append(" · falló")
                }
                Text(
                    cab,
                    color = if (p.error) c.peligro else c.suave,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (p.entrada.isNotEmpty()) {
                    SelectionContainer {
                        Text(
                            p.entrada,
                            color = c.suave,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 16.sp,
                        )
                    }
                }
                // heightIn(max = 240.dp) comes after the padding and caps the output box's height.
                // Nothing here makes the box scroll.
                if (p.salida.isNotEmpty()) {
                    SelectionContainer {
                        Text(
                            p.salida,
                            Modifier
                                .background(
                                    MaterialTheme.colorScheme.surfaceContainerLow,
                                    RoundedCornerShape(6.dp),
                                )
                                .padding(8.dp)
                                .heightIn(max = 240.dp),
                            color = c.suave,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }
        }
    }
}

/** Miniatura de una imagen adjunta (se carga al aparecer). */
@Composable
private fun ImagenAdjunta(id: String, nombre: String, cargar: suspend (String) -> ByteArray?) {
    val c = LocalColores.current
    // produceState starts at null and reloads when id changes. If the loader returns null or the
    // bytes fail to decode, the value stays null and the placeholder is shown.
    val bmp by produceState<ImageBitmap?>(null, id) {
        val bytes = cargar(id)
        value = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    val forma = RoundedCornerShape(12.dp)
    // The image and the placeholder share the same 140 dp frame, so the row keeps its layout while
    // images load.
    val marco = Modifier.size(140.dp).background(c.burbuja, forma)
    if (bmp != null) {
        // Crop fills the square frame and clip keeps the image inside the rounded corners.
        Image(bmp!!, nombre, marco.clip(forma), contentScale = ContentScale.Crop)
    } else {
        Box(marco, Alignment.Center) { Text("🖼", fontSize = 22.sp) }
    }
}
