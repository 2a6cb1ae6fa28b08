package es.draneren.chat.ui

/**
 * Las acciones que la interfaz puede lanzar —enviar, crear chat, mover, subir
 * adjuntos…— reunidas en una sola clase.
 *
 * Las acciones del Estudio van aparte, en [AccionesEstudio] (campo `estudio`).
 */
class Acciones(
    val nuevoChat: () -> Unit,
    val abrir: (String) -> Unit,
    val buscar: (String) -> Unit,
    val enviar: (String, () -> Unit) -> Unit,
    val parar: () -> Unit,
    val regenerar: () -> Unit,
    val editar: (Boolean) -> Unit,
    val guardarEdicion: (String) -> Unit,
    val elegirModelo: (String) -> Unit,
    val elegirNivel: (String) -> Unit,
    val renombrar: (String) -> Unit,
    val borrar: () -> Unit,
    val ajustes: () -> Unit,
    val compactar: () -> Unit,
    val recordar: () -> Unit,
    val mover: (String) -> Unit,
    val abrirProyecto: (String) -> Unit,
    val crearProyecto: (String) -> Unit,
    val guardarProyecto: (nombre: String, instrucciones: String, memoria: String) -> Unit,
    val borrarProyecto: () -> Unit,
    val nuevoChatEnProyecto: () -> Unit,
    val quitarProyectoNuevo: () -> Unit,
    val descargarArchivo: (ruta: String, alElegir: (ByteArray) -> Unit) -> Unit,
    val adjuntar: (String, ByteArray) -> Unit,
    val quitarAdjunto: (String) -> Unit,
    val imagen: suspend (String) -> ByteArray?,
    val borrarArchivo: (String) -> Unit,
    val subirArchivo: (nombre: String, bytes: ByteArray) -> Unit,
    val avisar: (String) -> Unit,
    val abrirEstudio: () -> Unit,
    val estudio: AccionesEstudio,
    val abrirLaboratorio: () -> Unit,
    val refrescarLaboratorio: () -> Unit,
    val posponerVersion: () -> Unit,
    val quitarAvisoVersion: () -> Unit,
)
