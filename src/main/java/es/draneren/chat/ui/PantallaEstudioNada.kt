package es.draneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Nada todavía
internal fun PantallaEstudioNada(
    colores: Colores
): @Composable LazyItemScope.() -> Unit = {
    Text("Aún no has creado nada.", color = colores.suave)
}
