/*
 * Builds the app's side panel as one Compose function that reads a shared Estado snapshot and
 * sends every user action to Acciones. From top to bottom it shows a header, a new-chat button,
 * Estudio and Laboratorio buttons that depend on permissions, a search field that waits 300 ms
 * after typing stops, a scrollable list of chats and projects, and a user row that opens settings.
 * After each action that changes the view, it calls onNavegar once the matching Acciones call has
 * run. The panel keeps no state of its own except the search text and the dialog flag. Everything
 * else is redrawn from estado whenever it changes.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.draneren.chat.Estado
import es.draneren.chat.PERMISOS_ESTUDIO
import kotlinx.coroutines.delay

@Composable
fun Lateral(estado: Estado, acciones: Acciones, onNavegar: () -> Unit) {
    // Palette from a composition local; borde, marca, suave, superficie and cromo are its fields
    // used below.
    val colores = LocalColores.current
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            Modifier.padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Marca(22)
            Spacer(Modifier.width(10.dp))
            Text("Draneren Chat", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        }
        Spacer(Modifier.height(14.dp))
        // Runs nuevoChat first and onNavegar second, the same order every navigating control in
        // this panel uses.
        OutlinedButton(
            onClick = { acciones.nuevoChat(); onNavegar() },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, colores.borde),
            contentPadding = PaddingValues(12.dp),
        ) {
            Icon(Icons.Filled.Add, null)
            Spacer(Modifier.width(8.dp))
            Text("Nuevo chat", fontWeight = FontWeight.Medium)
        }
        // botón Estudio: sólo a quien tiene algún permiso de estudio
        val puedeEstudio = estado.yo?.herramientas?.any { it in PERMISOS_ESTUDIO.values } == true
        if (puedeEstudio) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = { acciones.abrirEstudio(); onNavegar() },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, if (estado.estudio != null) colores.marca else colores.borde),
                contentPadding = PaddingValues(12.dp),
            ) {
                Icon(Icons.Filled.AutoAwesome, null, tint = colores.marca)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text("Estudio", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Text(
                        "la biblioteca",
                        fontSize = 11.sp,
                        color = colores.suave,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // botón Laboratorio: sólo a quien tiene el flag de laboratorio
        if (estado.yo?.laboratorio == true) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = { acciones.abrirLaboratorio(); onNavegar() },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, if (estado.laboratorio != null) colores.marca else colores.borde),
                contentPadding = PaddingValues(12.dp),
            ) {
                Icon(Icons.Filled.Science, null, tint = colores.marca)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text("Laboratorio", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Text(
                        "bancos y makers", fontSize = 11.sp, color = colores.suave,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Buscador: estado local; la búsqueda se lanza 300 ms después
        // de la última tecla.
        var textoBusqueda by rememberSaveable { mutableStateOf(estado.busqueda) }
        // Keying the effect on the text restarts it on every keystroke, which cancels the pending
        // delay. buscar therefore runs only after 300 ms with no further change. For example,
        // typing "ab" quickly sends one search for "ab", not one for "a".
        LaunchedEffect(textoBusqueda) {
            delay(300)
            // sólo si sigue siendo distinto
            if (textoBusqueda != estado.busqueda) acciones.buscar(textoBusqueda)
        }
        TextField(
            value = textoBusqueda,
            onValueChange = { textoBusqueda = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Buscar") },
            shape = RoundedCornerShape(10.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = colores.superficie,
                unfocusedContainerColor = colores.superficie,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            singleLine = true,
        )

        // Diálogo de nombre mientras se crea un proyecto nuevo.
        var creandoProyecto by remember { mutableStateOf(false) }
        // The dialog is composed only while creandoProyecto is true, and cancelling clears the
        // flag so it disappears on the next recomposition.
        if (creandoProyecto) {
            DialogoNombre(
                titulo = "Proyecto nuevo",
                onAceptar = { nombre -> acciones.crearProyecto(nombre); onNavegar() },
                onCancelar = { creandoProyecto = false },
            )
        }

        // weight(1f) lets the list take all leftover height, which keeps the user row fixed at the
        // bottom of the column.
        LazyColumn(Modifier.weight(1f).padding(top = 6.dp)) {
            // The flags follow estado.modo exactly as written. enCuarentena is true for the mode
            // string "papelera", and enPapelera is true for "cromo". The list source, the header
            // and the buttons all branch on these two flags.
            val enCuarentena = estado.modo == "papelera"
            val enPapelera = estado.modo == "cromo"
            if (enCuarentena) {
                item {
                    Text(
                        "CUARENTENA — al borrar un chat todo entra aquí. Máx. 50 por usuario (y 3 tuyos en Cromo).",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                        fontSize = 11.sp,
                        color = colores.cromo,
                    )
                }
            }
            // The "vacía" placeholder appears only in "papelera" mode when the quarantine list has
            // no entries. In other modes an empty items list shows nothing.
            if (enCuarentena && estado.cuarentena.isEmpty()) {
                item { Text("vacía", Modifier.padding(12.dp), color = colores.suave, fontSize = 12.sp) }
            }
            // In "papelera" mode the rows come from estado.cuarentena. In every other mode they
            // come from estado.items.
            val items = if (enCuarentena) estado.cuarentena else estado.items
            // Rows are keyed by id, so ids must be unique within the list; LazyColumn rejects
            // duplicate keys at runtime.
            items(items, key = { it.id }) { item ->
                val activo = item.id == estado.foco?.id
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (activo) colores.superficie else Color.Transparent)
                        .clickable {
                            // In "papelera" mode every row navigates to the "papelera" route.
                            // Otherwise the route is "proyecto" or "chat", depending on
                            // esProyecto.
                            if (enCuarentena) acciones.navegar("papelera", item.id)
                            else acciones.navegar(if (item.esProyecto) "proyecto" else "chat", item.id)
                            onNavegar()
                        }
                        .padding(horizontal = 10.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Projects get a "◆ " prefix. The name takes the remaining width and is cut to
                    // one line with an ellipsis.
                    Text(
                        "${if (item.esProyecto) "◆ " else ""}${item.nombre}",
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                    )
                    // The first matching branch decides the trailing buttons. A non-project item
                    // outside "cromo" mode gets archive. Otherwise, in "papelera" mode, the row
                    // gets restore and destroy. Otherwise, outside "cromo" mode, a project gets
                    // the move-to-quarantine button. A project in "cromo" mode gets no button.
                    if (!item.esProyecto && !enPapelera) {
                        IconButton(onClick = { acciones.archivarChat(item.id) }) {
                            Icon(
                                Icons.Filled.ArrowDownward,
                                "Archivar chat",
                                Modifier.size(18.dp),
                                tint = colores.suave,
                            )
                        }
                    } else if (enCuarentena) {
                        // Restore and destroy both pass the item id straight to Acciones and do
                        // not call onNavegar, so the current view stays open.
                        IconButton(onClick = { acciones.restaurar(item.id) }) {
                            Icon(
                                Icons.Filled.Restore,
                                "Restaurar",
                                Modifier.size(20.dp),
                                tint = colores.marca,
                            )
                        }
                        IconButton(onClick = { acciones.vaciarChat(item.id) }) {
                            Icon(
                                Icons.Filled.DeleteForever,
                                "Destruir",
                                Modifier.size(18.dp),
                                tint = colores.cromo,
                            )
                        }
                    } else if (!enPapelera) {
                        // This branch is reached only by project items outside both special modes,
                        // because non-project items outside "cromo" mode were already caught by
                        // the first branch.
                        IconButton(onClick = { acciones.borrarChat(item.id) }) {
                            Icon(
                                Icons.Filled.Delete,
                                "Mover a cuarentena",
                                Modifier.size(18.dp),
                                tint = colores.suave,
                            )
                        }
                    }
                }
            }
        }

        // usuario actual + acceso a ajustes
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { acciones.ajustes(); onNavegar() }
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank nombreVisible becomes null so that nombre is used instead, and a missing
            // user gives "". For example, nombreVisible "  " with nombre "zeta" gives "zeta", and
            // the avatar then shows "Z".
            val inicial = (estado.yo?.nombreVisible?.ifBlank { null } ?: estado.yo?.nombre ?: "")
            Box(
                Modifier
                    .size(30.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) on an empty string gives "", so the avatar circle stays blank when there
                // is no name.
                Text(
                    inicial.take(1).uppercase(),
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                )
            }
            // The same fallback chain as the initial above, so the label and the avatar letter
            // always come from the same name.
            Text(
                (estado.yo?.nombreVisible?.ifBlank { null } ?: estado.yo?.nombre ?: ""),
                modifier = Modifier.weight(1f).padding(start = 10.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The icon has no click handler of its own. Tapping anywhere on the row, icon
            // included, triggers the row's ajustes action.
            Icon(
                Icons.Filled.Settings,
                "Ajustes",
                Modifier.size(18.dp),
                tint = colores.suave,
            )
        }
    }
}
