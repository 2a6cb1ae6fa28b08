/*
 * Shows the creator block for the tab held in pestana. It is a bordered column with a warning line
 * above the form. The same pestana value decides both whether the warning appears and which form
 * is drawn, so changing the tab redraws both.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.draneren.chat.DatosEstudio

// Bloque del creador que cambia entre Imagen, Voz y Clonar.
internal fun PantallaEstudioCreador(
    colores: Colores,
    datos: DatosEstudio,
    acciones: AccionesEstudio,
    pestana: MutableState<String>
): @Composable LazyItemScope.() -> Unit = {
    Column(
            Modifier.fillMaxWidth().border(1.dp, colores.borde, RoundedCornerShape(16.dp)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Avisamos si ningún equipo puede hacer esto ahora mismo
            if (datos.info.disponible[pestana.value] != true) {
                // The check is `!= true`, so a tab missing from the disponible map counts as
                // unavailable, the same as false. The form below still renders either way.
                Text(
                    "Ahora mismo ningún equipo del laboratorio puede hacer esto. Prueba más tarde.",
                    color = colores.aviso, fontSize = 14.sp
                )
            }
            // There is no else branch, so any tab value other than these three shows no form, only
            // the possible warning.
            when (pestana.value) {
                "imagen" -> FormImagen(datos, acciones)
                "voz" -> FormVoz(datos, acciones)
                "clonar" -> FormClonar(datos, acciones)
            }
        }
}
