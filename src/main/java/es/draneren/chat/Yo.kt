/*
 * Declares a kotlinx.serialization record where only nombre is required; every other property has
 * a default, so decoding succeeds when those keys are absent.
 */
package es.draneren.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case serialized keys onto camelCase properties, and an absent gasto
 * key decodes as Gasto built with no arguments.
 */
@Serializable
data class Yo(
    val nombre: String,
    @SerialName("nombre_visible") val nombreVisible: String = "",
    val prioridad: Boolean = false,
    val modelos: List<ModeloUsuario> = emptyList(),
    val herramientas: List<String> = emptyList(),
    val gasto: Gasto = Gasto(),
    val mantenimiento: Boolean = false,
    val version: String = "",
    @SerialName("cambiar_contrasena") val cambiarContrasena: Boolean = false,
    val correo: String = "",
    @SerialName("correo_pendiente") val correoPendiente: String = "",
    @SerialName("correo_activo") val correoActivo: Boolean = false,
    @SerialName("falta_correo") val faltaCorreo: Boolean = false,
    val laboratorio: Boolean = false
)
