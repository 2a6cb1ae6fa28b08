/*
 * Shows a blocking warning dialog before a test-phase model is used, with the model's name, its
 * reason text and fixed risk bullets. A local checkbox flag is passed only to the confirm
 * callback. Cancel, back and tapping outside all route to alCancelar. The dialog itself stores
 * nothing.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.draneren.chat.ModeloUsuario

// Notice shown before using an experimental model; alAceptar receives whether the notice
// should stop being shown for this model.
@Composable
private fun AvisoExperimental(
    m: ModeloUsuario,
    alAceptar: (Boolean) -> Unit,
    alCancelar: () -> Unit
) {
    val c = localColores.current
    // The flag lives only while the dialog is composed and resets to false each time it appears,
    // so the caller must store what alAceptar receives for the choice to last.
    var noVolver by remember { mutableStateOf(false) }
    // Only the confirm button reports noVolver; every other way out discards it.
    AlertDialog(
        onDismissRequest = alCancelar,
        confirmButton = { TextButton(onClick = { alAceptar(noVolver) }) { Text("Entiendo, continuar") } },
        dismissButton = { TextButton(onClick = alCancelar) { Text("Cancelar") } },
        title = { Text("Modelo en fase de pruebas") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The sentence ends with a space, so motivo is appended to it directly.
                Text("El administrador te ha dado acceso a «${m.mostrar}» para que lo pruebes, pero es un modelo en fase de pruebas. ${m.motivo}")
                // The fixed warnings are drawn as bullet lines in a smaller font than the intro
                // sentence.
                listOf(
                    "Puede equivocarse o inventarse cosas con total seguridad. Comprueba siempre lo importante.",
                    "No ha superado (o aún no ha pasado) las pruebas de seguridad del laboratorio: puede dar respuestas inapropiadas, ofensivas o peligrosas.",
                    "No lo uses para decisiones médicas, legales o económicas, y no le des datos personales, contraseñas ni datos de otras personas.",
                    "Está prohibido usarlo para hacer daño: nada ilegal, acoso, engaños, suplantaciones ni contenido que perjudique a otros."
                ).forEach { Text("• $it", fontSize = 14.sp, lineHeight = 19.sp) }
                // The whole row toggles the flag, so tapping the label works like tapping the box.
                Row(
                    Modifier.clickable { noVolver = !noVolver },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The checkbox sets the new value it receives instead of flipping the flag, so
                    // the row and the box stay in agreement.
                    Checkbox(checked = noVolver, onCheckedChange = { noVolver = it })
                    // suave is the only colour this dialog takes from localColores.
                    Text(
                        "No volver a mostrar este aviso para este modelo",
                        color = c.suave, fontSize = 13.sp
                    )
                }
            }
        }
    )
}
