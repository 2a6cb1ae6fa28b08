/*
 * Maps a list position to a content type by applying contentType to the item at that index.
 */
package es.draneren.chat.ui

class ConversacionContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
