/*
 * Draws the chat transcript: with no messages it shows a greeting and suggestion cards, and
 * otherwise a lazy list that hands each message to ConversacionItem. A keyed effect keeps the list
 * pinned to its bottom. The indexes of the last user and last assistant turns are worked out once
 * per composition and passed down, so each item can tell whether it may be edited, regenerated or
 * shown as live.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.draneren.chat.Estado
import es.draneren.chat.Mensaje

@Composable
private fun Conversacion(estado: Estado, acciones: Acciones, modifier: Modifier) {
    // A missing chat yields an empty list, which leads to the greeting branch below.
    val mensajes = estado.chat?.mensajes.orEmpty()
    val lista = rememberLazyListState()
    // Baja al final al cambiar de chat, al llegar mensajes o al avanzar la respuesta en vivo;
    // espera un frame para que la lista ya tenga sus ítems.
    LaunchedEffect(
        estado.chat?.id, mensajes.size, estado.vivo?.texto?.length,
        estado.vivo?.pensamiento?.length, estado.vivo == null, mensajes.lastOrNull()?.estado,
    ) {
        // Without this guard the target index would be totalItemsCount - 1 = -1.
        if (mensajes.isEmpty()) return@LaunchedEffect
        withFrameNanos { }
        // The very large offset asks for a position past the start of the last item; the list
        // clamps it to the maximum scroll, so the bottom of a long final message stays in view.
        lista.scrollToItem(lista.layoutInfo.totalItemsCount - 1, scrollOffset = Int.MAX_VALUE / 2)
    }

    if (mensajes.isEmpty()) {
        // Saludo + sugerencias (solo en la conversación vacía).
        val yo = estado.yo
        // A blank display name falls back to nombre. If both are null, the name is empty and the
        // greeting reads "Hola, . ¿En qué te ayudo?".
        val nombre = (yo?.nombreVisible?.takeIf { it.isNotBlank() } ?: yo?.nombre).orEmpty()
        Column(
            modifier = modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Marca(44)
            Spacer(Modifier.height(16.dp))
            Text("Hola, $nombre. ¿En qué te ayudo?", fontSize = 24.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each suggestion is unpacked into title, detail and prompt. The equal weight
                // gives every card the same width. A tap sends the prompt with an empty completion
                // callback.
                SUGERENCIAS.forEach { (titulo, detalle, prompt) ->
                    Surface(
                        onClick = { acciones.enviar(prompt) {} },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.background,
                        border = BorderStroke(1.dp, LocalColores.current.borde),
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(titulo, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(detalle, color = LocalColores.current.suave, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
        return
    }

    // Cuál es el último turno del usuario y cuál del asistente.
    val idxUltimoUsuario = mensajes.indexOfLast { it.rol == "usuario" }
    val idxUltimoAsistente = mensajes.indexOfLast { it.rol == "asistente" }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = lista,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        // Keying rows by message id lets rows keep their state when messages are inserted.
        // Compose's LazyColumn requires these ids to be unique within the list.
        items(mensajes.size, key = { mensajes[it].id }) { i ->
            ConversacionItem(mensajes, mensajes, idxUltimoUsuario, estado, acciones, idxUltimoAsistente, i)
        }
    }
}

// Un mensaje de la conversación, dibujado según su rol.
@Composable
private fun ConversacionItem(
    mensajes: List<Mensaje>, mensajes1: List<Mensaje>,
    idxUltimoUsuario: Int,
    estado: Estado, acciones: Acciones,
    idxUltimoAsistente: Int, i: Int,
) {
    val m = mensajes1[i]
    // Any role other than "usuario" falls through to the assistant rendering.
    if (m.rol == "usuario") {
        VistaMensajeUsuario(
            m, i, mensajes,
            esUltimoUsuarioFallido = i == idxUltimoUsuario && estado.ultimoEnvioFallido,
            onCopiar = { acciones.copiarMensaje(m.contenido) },
            onEditar = if (i == idxUltimoUsuario) {
                {
                    // Only the last user message gets an edit action. Multi-line content is stored
                    // in mensajeAEditar. Single-line content goes straight to editarUltimo, and
                    // the composer is then cleared.
                    if (m.contenido.contains("\n")) mensajeAEditar = m
                    else { acciones.editarUltimo(m.contenido); composer.set("") }
                }
            } else null,
            onOpcion = acciones.responderOpcion,
        )
    } else {
        // Only the last assistant row counts as live, and only while estado.vivo is present. The
        // same flag also drives esStreaming.
        val esVivo = estado.vivo != null && i == idxUltimoAsistente
        BloqueOpciones(mensajes, mensajes, i, idxUltimoUsuario, estado, acciones, esVivo)

        VistaMensajeAsistente(
            m,
            esVivo = esVivo,
            esStreaming = esVivo,
            onOpcion = acciones.responderOpcion,
            onVerDetalle = acciones.verConsola,
            onCopiar = { acciones.copiarMensaje(m.contenido) },
            onRegenerar = if (i == idxUltimoAsistente && estado.vivo == null) {
                // Regenerate is offered only on the last assistant reply, and only when no live
                // response is in progress.
                acciones.regenerarUltima
            } else null,
        )
    }
}
