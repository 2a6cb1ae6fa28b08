package es.draneren.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Un "proyecto": que mantiene una memoria propia.
@Serializable
data class Proyecto(
    val id: String,
    val nombre: String,
    val instrucciones: String = "",
    val memoria: String = "",
    val chats: Int = 0,
    // True mientras se actualiza la memoria del proyecto.
    @SerialName("actualizando_memoria") val actualizandoMemoria: Boolean = false,
)
