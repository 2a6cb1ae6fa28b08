/*
 * Models one chat message for kotlinx serialization, mapping snake_case JSON keys onto Kotlin
 * properties.
 */
package es.draneren.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and rol are required; the other fields have defaults, so estado falls back to hecho, and
 * enMarcha is false unless a message whose rol is not usuario has estado en_cola or generando.
 */
@Serializable
data class Mensaje(
    val id: Long,
    @SerialName("chat_id") val chatId: String = "",
    val rol: String,
    val contenido: String = "",
    val pensamiento: String = "",
    val estado: String = "hecho",
    val error: String = "",
    val modelo: String = "",
    val nivel: String = "",
    @SerialName("tokens_salida") val tokensSalida: Int = 0,
    @SerialName("tok_s") val tokS: Double = 0.0,
    @SerialName("pensamiento_ms") val pensamientoMs: Long = 0,
    val pasos: List<Paso> = emptyList(),
    val adjuntos: List<Adjunto> = emptyList(),
) {
    /** Un mensaje de la IA que aún se está sirviendo (o espera turno). */
    val enMarcha: Boolean
        get() = rol != "usuario" && (estado == "en_cola" || estado == "generando")
}
