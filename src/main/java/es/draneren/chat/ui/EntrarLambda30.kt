/*
 * Holds a flag, an action and three states, and forwards them, in that order, to entrarLambda30
 * when invoked.
 */
package es.draneren.chat.ui

import androidx.compose.runtime.MutableState

class EntrarLambda30(val activo: Boolean, val accion: Function3<*, *, *, *>, val estado1: MutableState<*>, val estado2: MutableState<*>, val estado3: MutableState<*>) : Function0<Any?> {
    override fun invoke(): Any? = entrarLambda30(activo, accion, estado1, estado2, estado3)
}

/** Igual que [entrarLambda12]: la acción solo corre si [activo]. */
fun entrarLambda30(activo: Boolean, accion: Function3<*, *, *, *>, estado1: MutableState<*>, estado2: MutableState<*>, estado3: MutableState<*>): Any? =
    entrarLambda12(activo, accion, estado1, estado2, estado3)
