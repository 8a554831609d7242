/*
 * Gives every item a null content type, so items share one type.
 */
package net.zendalor.iptv.dev.ui

private object LineupConflictReviewDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
