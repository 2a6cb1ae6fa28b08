/*
 * Wraps five captured values as a no-argument function whose call passes them unchanged to
 * entrarLambda12 and returns its result.
 */
package es.draneren.chat.ui

import androidx.compose.runtime.MutableState

class EntrarLambda12(val activo: Boolean, val accion: Function3<*, *, *, *>, val estado1: MutableState<*>, val estado2: MutableState<*>, val estado3: MutableState<*>) : Function0<Any?> {
    override fun invoke(): Any? = entrarLambda12(activo, accion, estado1, estado2, estado3)
}
