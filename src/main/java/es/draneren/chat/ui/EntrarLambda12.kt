/*
 * Wraps five captured values as a no-argument function whose call passes them unchanged to
 * entrarLambda12 and returns its result.
 */
package es.draneren.chat.ui

import androidx.compose.runtime.MutableState

class EntrarLambda12(val activo: Boolean, val accion: Function3<*, *, *, *>, val estado1: MutableState<*>, val estado2: MutableState<*>, val estado3: MutableState<*>) : Function0<Any?> {
    override fun invoke(): Any? = entrarLambda12(activo, accion, estado1, estado2, estado3)
}

/** Si [activo], llama a [accion] con los valores de los tres estados y devuelve su resultado; si no, null. */
@Suppress("UNCHECKED_CAST")
fun entrarLambda12(activo: Boolean, accion: Function3<*, *, *, *>, estado1: MutableState<*>, estado2: MutableState<*>, estado3: MutableState<*>): Any? =
    if (activo) (accion as (Any?, Any?, Any?) -> Any?)(estado1.value, estado2.value, estado3.value) else null
