/*
 * Serializable record where usuario is optional, asistente is required and delante defaults to
 * zero.
 */
package es.draneren.chat

import kotlinx.serialization.Serializable

@Serializable
data class Enviado(
    val usuario: Mensaje? = null,
    val asistente: Mensaje,
    val delante: Int = 0,
)
