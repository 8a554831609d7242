/*
 * Pairs a named category's local value with its shared value.
 */
package net.zendalor.iptv.dev.ui

data class CategoryDifference(
    val name: String,
    val local: String,
    val shared: String,
)
