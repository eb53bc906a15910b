package androidx.fragment.app

import app.dispatch.MultiRoleHolder

/**
 * Stand-in for the parts of AndroidX's FragmentManager that its lifecycle-callbacks dispatcher
 * (app.dispatch.MultiRoleHolder kind 6) reads, under their shrunk names; the library keeps them
 * package-private. n is the host, p the parent fragment (null at the top), k this manager's
 * dispatcher.
 */
class h0_2(@JvmField val n: Host, @JvmField val p: Parent?) {
    @JvmField
    val k = MultiRoleHolder(this)

    /** The activity the fragments are attached to (j). */
    class Host(@JvmField val j: FragmentActivity?)

    /** A parent fragment: j() is the manager it was added to. */
    class Parent(private val manager: h0_2) {
        fun j(): h0_2 = manager
    }
}
