/*
 * The lab screen: what the server is running and what it has queued, one PantallaLaboratorioFila
 * per job and PantallaLaboratorioNada where a list is empty, with a refresh button. A failed load
 * shows its error instead of the lists.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.draneren.chat.DatosLaboratorio
import es.draneren.chat.TrabajoLab

/**
 * Three states are shown: an error wins over everything, a null enMarcha means loading, and
 * otherwise both lists are drawn. The button re-runs refrescarLaboratorio, which keeps the screen
 * only while laboratorio is set.
 */
@Composable
fun PantallaLaboratorio(d: DatosLaboratorio, a: Acciones, modifier: Modifier = Modifier) {
    val c = LocalColores.current
    LazyColumn(modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Laboratorio", fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
                TextButton(a.refrescarLaboratorio) { Text("Actualizar") }
            }
        }
        val en = d.enMarcha
        when {
            d.error != null -> item { Text(d.error, color = c.peligro) }
            en == null -> item { Text("Cargando…", color = c.suave) }
            else -> {
                if (en.aviso.isNotBlank()) item { Text(en.aviso, color = c.aviso, fontSize = 14.sp) }
                // Section headers show totalEnCurso and totalCola as the server reports them, not
                // the sizes of the lists below.
                listOf("En marcha (${en.totalEnCurso})" to en.enCurso, "En cola (${en.totalCola})" to en.cola).forEach { (titulo, lista) ->
                    item { Text(titulo, fontWeight = FontWeight.SemiBold) }
                    // An empty list still gets its header plus one PantallaLaboratorioNada row.
                    if (lista.isEmpty()) item { with(PantallaLaboratorioNada(c)) { Item() } }
                    lista.forEach { t -> item { with(PantallaLaboratorioFila(t)) { Item() } } }
                }
                if (en.leido.isNotBlank()) item { Text("Leído: ${en.leido}", color = c.suave, fontSize = 12.sp) }
            }
        }
    }
}

/** Un trabajo del laboratorio: nombre, tipo, nodo, modelo, tiempo y puesto en la cola. */
@Composable
fun LazyItemScope.FilaCola(t: TrabajoLab) {
    val c = LocalColores.current
    Column(Modifier.fillMaxWidth().border(1.dp, c.borde, RoundedCornerShape(12.dp)).padding(12.dp)) {
        // A blank name falls back to the job id.
        Text(t.nombre.ifBlank { t.id }, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Blank fields are dropped before joining, so tipo "a", nodo "" and modelo "b" give "a ·
        // b" with no stray separator.
        Text(listOf(t.tipo, t.nodo, t.modelo).filter { it.isNotBlank() }.joinToString(" · "), color = c.suave, fontSize = 13.sp)
        // The position shows only when puesto is above zero. Seconds are scaled to milliseconds
        // for duracion, so puesto 3 and segundos 90 give "Puesto 3 · " followed by
        // duracion(90000).
        Text((if (t.puesto > 0) "Puesto ${t.puesto} · " else "") + duracion(t.segundos * 1000), color = c.suave, fontSize = 13.sp)
    }
}
