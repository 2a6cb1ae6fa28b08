package es.draneren.chat

// Estado del flujo "¿olvidaste tu clave?".
data class Recuperar(
    val servidor: String,
    val usuario: String = "",
    val aviso: String? = null,
    val error: String? = null,
    val cargando: Boolean = false,
)
