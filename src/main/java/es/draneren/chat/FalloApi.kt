package es.draneren.chat

// Fallo de la API con su código y marcas de estado para la UI.
class FalloApi(
    val codigo: Int,
    mensaje: String,
    // El servicio está en mantenimiento.
    val mantenimiento: Boolean = false,
    // El usuario debe cambiar su contraseña.
    val cambiarContrasena: Boolean = false,
    // Falta el correo de la cuenta.
    val faltaCorreo: Boolean = false,
) : Exception(mensaje)
