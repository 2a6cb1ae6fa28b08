package es.draneren.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Uso de la cuenta en tokens (entrada y salida) hoy y este mes, con sus límites. */
@Serializable
data class Gasto(
    @SerialName("hoy_entrada") val hoyEntrada: Long = 0,
    @SerialName("hoy_salida") val hoySalida: Long = 0,
    @SerialName("limite_dia") val limiteDia: Long = 0,
    @SerialName("mes_entrada") val mesEntrada: Long = 0,
    @SerialName("mes_salida") val mesSalida: Long = 0,
    @SerialName("limite_mes") val limiteMes: Long = 0,
    val respuestas: Int = 0,
)
