// Stand-in for kotlin.collections.K, the short-named map helpers that ObjectConverter imports.
package kotlin.collections

object K {
    /** The map of the pairs, in their order. */
    @JvmStatic
    fun <A, B> e(vararg pairs: Pair<A, B>): Map<A, B> = linkedMapOf(*pairs)

    /** The empty map. */
    @JvmStatic
    fun <A, B> c(): Map<A, B> = emptyMap()
}
