// The records the stand-in server keeps in memory and sends as JSON. Their keys follow the app's
// models (snake_case where the app uses @SerialName), and the unchanging ones are the app's own
// (ModeloUsuario, VersionApp); fields marked @Transient stay on the server.
package es.draneren.chat.stubs

import es.draneren.chat.ModeloUsuario
import es.draneren.chat.VersionApp
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** One account of cuentas.json; the transient fields are its live state. */
@Serializable
internal class Cuenta(
    val usuario: String,
    var contrasena: String,
    @SerialName("nombre_visible") val nombreVisible: String = "",
    var correo: String = "",
    @SerialName("correo_activo") val correoActivo: Boolean = false,
    @SerialName("falta_correo") var faltaCorreo: Boolean = false,
    @SerialName("cambiar_contrasena") var cambiarContrasena: Boolean = false,
    val laboratorio: Boolean = false,
    val prioridad: Boolean = false,
    val herramientas: List<String> = emptyList(),
    @SerialName("limite_dia") val limiteDia: Long = 0,
    @SerialName("limite_mes") val limiteMes: Long = 0,
    val modelos: List<ModeloUsuario> = emptyList(),
) {
    @Transient var correoPendiente = ""
    @Transient var dia = ""
    @Transient var mes = ""
    @Transient var hoyEntrada = 0L
    @Transient var hoySalida = 0L
    @Transient var mesEntrada = 0L
    @Transient var mesSalida = 0L
    @Transient var respuestas = 0
}

@Serializable
internal class FicheroCuentas(
    @SerialName("version_app") val versionApp: VersionApp? = null,
    val cuentas: List<Cuenta> = emptyList(),
)

@Serializable
internal class GastoS(
    @SerialName("hoy_entrada") val hoyEntrada: Long,
    @SerialName("hoy_salida") val hoySalida: Long,
    @SerialName("limite_dia") val limiteDia: Long,
    @SerialName("mes_entrada") val mesEntrada: Long,
    @SerialName("mes_salida") val mesSalida: Long,
    @SerialName("limite_mes") val limiteMes: Long,
    val respuestas: Int,
)

@Serializable
internal class YoS(
    val nombre: String,
    @SerialName("nombre_visible") val nombreVisible: String,
    val prioridad: Boolean,
    val modelos: List<ModeloUsuario>,
    val herramientas: List<String>,
    val gasto: GastoS,
    val mantenimiento: Boolean,
    val version: String,
    @SerialName("cambiar_contrasena") val cambiarContrasena: Boolean,
    val correo: String,
    @SerialName("correo_pendiente") val correoPendiente: String,
    @SerialName("correo_activo") val correoActivo: Boolean,
    @SerialName("falta_correo") val faltaCorreo: Boolean,
    val laboratorio: Boolean,
)

@Serializable
internal class PasoS(
    val herramienta: String,
    val entrada: String,
    val salida: String,
    val error: Boolean = false,
    val ms: Long = 0,
)

@Serializable
internal class AdjuntoS(val id: String, val nombre: String, val tipo: String, val bytes: Int) {
    @Transient var usuario = ""
    @Transient var datos = ByteArray(0)
}

@Serializable
internal class MensajeS(
    val id: Long,
    @SerialName("chat_id") val chatId: String,
    val rol: String,
    var contenido: String = "",
    var pensamiento: String = "",
    var estado: String = "hecho",
    var error: String = "",
    var modelo: String = "",
    var nivel: String = "",
    @SerialName("tokens_salida") var tokensSalida: Int = 0,
    @SerialName("tok_s") var tokS: Double = 0.0,
    @SerialName("pensamiento_ms") var pensamientoMs: Long = 0,
    var pasos: List<PasoS> = emptyList(),
    var adjuntos: List<AdjuntoS> = emptyList(),
)

@Serializable
internal class ContextoS(
    val limite: Int,
    @SerialName("max_modelo") val maxModelo: Int,
    val usado: Int,
    val sistema: Int,
    val instrucciones: Int,
    val memoria: Int,
    val resumen: Int,
    val mensajes: Int,
    @SerialName("mensajes_fuera") val mensajesFuera: Int,
    val compactado: Boolean,
)

@Serializable
internal class ChatS(
    val id: String,
    var titulo: String,
    var mensajes: List<MensajeS>,
    var contexto: ContextoS?,
    var proyecto: String?,
    var actualizado: String,
    var generando: Boolean,
)

@Serializable
internal class ProyectoS(
    val id: String,
    var nombre: String,
    var instrucciones: String = "",
    var memoria: String = "",
    var chats: Int = 0,
    @SerialName("actualizando_memoria") var actualizandoMemoria: Boolean = false,
)

@Serializable
internal class ArchivoS(val ruta: String, val bytes: Int, val actualizado: String)

@Serializable
internal class EnviadoS(val usuario: MensajeS? = null, val asistente: MensajeS, val delante: Int = 0)

@Serializable
internal class TrabajoLabS(
    val id: String, val nombre: String, val tipo: String, val nodo: String,
    val modelo: String, val segundos: Long, val puesto: Int,
)

@Serializable
internal class LaboratorioS(
    @SerialName("en_curso") val enCurso: List<TrabajoLabS>,
    val cola: List<TrabajoLabS>,
    @SerialName("total_en_curso") val totalEnCurso: Int,
    @SerialName("total_cola") val totalCola: Int,
    val leido: String,
    val aviso: String,
)

@Serializable
internal class EstudioS(
    val disponible: Map<String, Boolean>,
    @SerialName("modelos_imagen") val modelosImagen: Map<String, String>,
    @SerialName("formatos_imagen") val formatosImagen: List<String>,
    val voces: Map<String, Map<String, String>>,
)

@Serializable
internal class CreacionS(
    val id: String,
    val tipo: String,
    val texto: String,
    val opciones: Map<String, String>,
    var estado: String = "en_cola",
    var error: String = "",
    var mime: String = "",
    var bytes: Int = 0,
)

@Serializable
internal class VozS(val id: String, val nombre: String, val bytes: Int)
