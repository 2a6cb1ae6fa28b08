package es.draneren.chat

// ── Estado vivo de la respuesta en curso. ──
data class Vivo(
    val id: Long,
    val seq: Int = 0,
    val texto: String = "",
    val pensamiento: String = "",
    val generando: Boolean = false,
    val delante: Int = 0,
    val mantenimiento: Boolean = false,
    val reconectando: Boolean = false,
    val inicio: Long = System.currentTimeMillis(),
    val finPensar: Long = 0L,
    val pasos: List<Paso> = emptyList(),
)
