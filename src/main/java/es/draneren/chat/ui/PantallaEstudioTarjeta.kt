package es.draneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import es.draneren.chat.Creacion

// Tarjeta de una creación de la lista
internal fun PantallaEstudioTarjeta(
    creacion: Creacion,
    acciones: AccionesEstudio
): @Composable LazyItemScope.() -> Unit = {
    TarjetaCreacion(creacion, acciones)
}
