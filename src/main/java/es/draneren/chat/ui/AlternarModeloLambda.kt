/*
 * Wraps redactorAlConfirmar as a one-argument Boolean function so it can be passed around as a
 * callback, with the list, user, preferences, actions and three states fixed when the object is
 * built.
 */
package es.draneren.chat.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import es.draneren.chat.ModeloUsuario

// Pasa el valor booleano recibido, junto con el estado capturado, a redactorAlConfirmar.
class AlternarModeloLambda(
    private val list: SnapshotStateList<String>,
    private val usuario: ModeloUsuario,
    private val preferences: SharedPreferences,
    private val acciones: Acciones,
    private val seleccionado: MutableState<ModeloUsuario?>,
    private val pendiente: MutableState<Boolean>,
    private val texto: MutableState<String>
) : Function1<Boolean, Any?> {
    /**
     * Returns whatever redactorAlConfirmar returns, unchanged.
     */
    override fun invoke(recordar: Boolean): Any? {
        return redactorAlConfirmar(
            list, usuario, preferences, acciones,
            seleccionado, pendiente, texto, recordar
        )
    }
}
