package es.draneren.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Lo que el laboratorio está trabajando y lo que tiene en cola — el estado vivo. */
@Serializable
data class LaboratorioEnMarcha(
    @SerialName("en_curso") val enCurso: List<TrabajoLab> = emptyList(),
    val cola: List<TrabajoLab> = emptyList(),
    @SerialName("total_en_curso") val totalEnCurso: Int = 0,
    @SerialName("total_cola") val totalCola: Int = 0,
    val leido: String = "",
    val aviso: String = "",
)
