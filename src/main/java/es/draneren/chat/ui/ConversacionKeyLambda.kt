/*
 * Maps a list position to a key by applying key to that item.
 */
package es.draneren.chat.ui

class ConversacionKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
