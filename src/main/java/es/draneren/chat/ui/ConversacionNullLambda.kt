/*
 * A function object that ignores its argument and always returns null.
 */
package es.draneren.chat.ui

object ConversacionNullLambda : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
