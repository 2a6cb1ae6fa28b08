package es.draneren.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Consumo de la ventana de contexto. */
@Serializable
data class Contexto(
    val limite: Int = 0,
    @SerialName("max_modelo") val maxModelo: Int = 0,
    val usado: Int = 0,
    val sistema: Int = 0,
    val instrucciones: Int = 0,
    val memoria: Int = 0,
    val resumen: Int = 0,
    val mensajes: Int = 0,
    @SerialName("mensajes_fuera") val mensajesFuera: Int = 0,
    val compactado: Boolean = false,
)
