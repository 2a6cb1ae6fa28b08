/*
 * Fills a lazy side list with a projects header, one entry per project, then the chats, adding a
 * date-group header wherever the group changes. ItemChat draws a single chat row. Every entry
 * receives the same Estado, Acciones and refresh callback passed in.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.draneren.chat.Chat
import es.draneren.chat.Estado
import es.draneren.chat.Proyecto

private fun LazyListScope.listaLateral(
    estado: Estado, colores: Colores, filtro: MutableState<String>,
    accionesMes: Acciones, refrescarChatsProyecto: () -> Unit,
) {
    item(key = "cab-proyectos") { CabProyectosItem(colores, filtro) }
    for (p in estado.proyectos) {
        // Keys carry a kind prefix, "p-" for projects and "g-" for group headers, while chats use
        // their bare id.
        item(key = "p-${p.id}") { ProyectoItem(p, estado, accionesMes, refrescarChatsProyecto) }
    }

    // Una cabecera de grupo cada vez que cambia el grupo de fecha
    var grupoActual = ""
    for (c in estado.chats) {
        val g = grupo(c.actualizado)
        // A header appears only when the group differs from the previous chat's, so chats in
        // groups A, A, B give header A, two chats, header B, one chat.
        if (g != grupoActual) {
            grupoActual = g
            item(key = "g-$g") { GrupoItem(g, colores) }
        }
        item(key = c.id) { ChatItem(c, estado, accionesMes, refrescarChatsProyecto) }
    }
    // With no chats, one placeholder item with no key follows the project entries.
    if (estado.chats.isEmpty()) item { VacioItem(estado, colores) }
}

// ───────── Lateral: un chat en la lista ─────────

@Composable
private fun ItemChat(chat: Chat, seleccionado: Boolean, onClick: () -> Unit) {
    val colores = LocalColores.current
    // The click handler comes before the padding, so the whole padded area responds.
    Row(
        Modifier.fillMaxWidth()
            .background(if (seleccionado) colores.superficie else Color.Transparent, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A title of only spaces also shows "Nuevo chat".
        val titulo = chat.titulo.ifBlank { "Nuevo chat" }
        // Weight gives the title the leftover width, so the dot after it keeps its space.
        Text(
            titulo, fontSize = 15.sp,
            fontWeight = if (seleccionado) FontWeight.Medium else null,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The dot marks a chat whose generando flag is set.
        if (chat.generando) Box(Modifier.size(7.dp).background(colores.suave, CircleShape))
    }
}
