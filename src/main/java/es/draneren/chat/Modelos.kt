package es.draneren.chat

// Niveles de razonamiento (clave, etiqueta).
val NIVELES: List<Pair<String, String>> = listOf(
    "apagado" to "Apagado",
    "bajo" to "Bajo",
    "medio" to "Medio",
    "alto" to "Alto",
)

// Clave de estudio -> nombre del permiso correspondiente.
val PERMISOS_ESTUDIO: Map<String, String> = mapOf(
    "imagen" to "imagenes",
    "voz" to "voz",
    "clonar" to "clonar_voz",
)
