/*
 * Renders one conversation row picked by index from items, choosing a user bubble, a summary card
 * or a reply from the message's rol. Positions are looked up in mensajes, so items can be a subset
 * while ultimoUsuario and ultimaRespuesta still refer to positions in mensajes.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import es.draneren.chat.Estado
import es.draneren.chat.Mensaje

class ConversacionItemContent(
    private val items: List<Mensaje>,
    private val mensajes: List<Mensaje>,
    private val ultimoUsuario: Int,
    private val estado: Estado,
    private val acciones: Acciones,
    private val ultimaRespuesta: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val mensaje: Mensaje = items[index]
        // indexOf returns the first equal message, or -1 if the message is absent.
        val indiceGlobal: Int = mensajes.indexOf(mensaje)
        // puedeEditar is true exactly when respuestaActiva is false.
        if (mensaje.rol == "usuario") {
            MensajeUsuario(
                m = mensaje,
                esUltimo = indiceGlobal == ultimoUsuario,
                editando = estado.editando,
                puedeEditar = estado.respuestaActiva.not(),
                alEditar = { acciones.editar(true) },
                alCancelar = { acciones.editar(false) },
                alGuardar = acciones.guardarEdicion,
                imagen = acciones.imagen
            )
        } else if (mensaje.rol == "resumen") {
            // The live state is passed only when its id equals this message's id; otherwise vivo
            // is null.
            TarjetaResumen(
                mensaje = mensaje,
                vivo = estado.vivo?.takeIf { it.id == mensaje.id }
            )
        } else {
            // Any role other than usuario or resumen is shown as a reply. transform maps a model label
            // to the mostrar name of the user's model with that nombre, falling back to the label
            // itself when there is no user, no models or no match.
            Respuesta(
                m = mensaje,
                vivo = estado.vivo?.takeIf { it.id == mensaje.id },
                puedeRegenerar = indiceGlobal == ultimaRespuesta,
                alRegenerar = acciones.regenerar,
                transform = { label ->
                    estado.yo?.modelos
                        ?.firstOrNull { modeloExtra -> modeloExtra.nombre == label }
                        ?.mostrar
                        ?: label
                }
            )
        }
    }
}
