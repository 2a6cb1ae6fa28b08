package es.draneren.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Estudio multimedia ────────────────────────────────────────────────────────
// Capacidades del estudio. Los campos de imagen usan otro nombre en el JSON.
@Serializable
data class EstudioInfo(
    val disponible: Map<String, Boolean> = emptyMap(),
    @SerialName("modelos_imagen") val modelos: Map<String, String> = emptyMap(),
    @SerialName("formatos_imagen") val formatos: List<String> = emptyList(),
    val voces: Map<String, Map<String, String>> = emptyMap(),
)
