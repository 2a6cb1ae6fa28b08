/*
 * Uploads a voice, refetches the voice list and shows it in the studio.
 */
package es.draneren.chat

import kotlinx.coroutines.flow.update

suspend fun Api.subirVozEstudio(nombre: String, datos: ByteArray, vm: AppVM) {
    subirVoz(nombre, datos)
    // Refetched after upload so the new voice appears.
    val lista = voces()
    // solo cambia el estado si el estudio está abierto
    vm._estado.update { st ->
        st.estudio?.let { e ->
            st.copy(aviso = "Voz «$nombre» guardada.", estudio = e.copy(voces = lista))
        } ?: st
    }
}
