/*
 * Uploads a file, appends it to the pending attachments and keeps the subiendo counter of
 * in-flight uploads in _estado.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

/**
 * Sube un archivo y lo deja pendiente para el próximo mensaje. Si es una imagen
 * y el modelo actual no tiene visión, se avisa al usuario.
 */
internal suspend fun AppVM.adjuntar(api: Api, nombre: String, datos: ByteArray) {
    // Raised before the upload and lowered in finally, so two overlapping uploads read 2 and each
    // exit, even a throwing one, subtracts 1.
    _estado.update { it.copy(subiendo = it.subiendo + 1) }
    try {
        val adjunto = api.subirAdjunto(nombre, datos)
        // Plegado, no set crudo: con subidas solapadas, cada una añade su adjunto
        // sobre el valor vigente y no sobre una instantánea anterior.
        _estado.update { it.copy(adjuntos = it.adjuntos + adjunto) }
        // La imagen ya está subida; solo se avisa de que el modelo actual no la verá.
        if (adjunto.tipo == "imagen") {
            val m = _estado.value.modeloActual
            if (m != null && !m.vision) {
                avisar("${_estado.value.modeloActual?.mostrar ?: _estado.value.modelo} no ve imágenes: elige un modelo con visión.")
            }
        }
    } catch (e: FalloApi) {
        // A FalloApi leaves adjuntos unchanged and warns with the file name.
        avisar("«$nombre»: ${e.message}")
    } finally {
        _estado.update { it.copy(subiendo = it.subiendo - 1) }
    }
}
