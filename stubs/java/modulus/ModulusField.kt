package modulus

import app.dispatch.MultiRoleHolder

/**
 * Stand-in for ZXing's PDF417 field of integers modulo a prime (com.google.zxing:core keeps its
 * arithmetic package-private); its polynomials are app.dispatch.MultiRoleHolder kind 13. PDF417 uses
 * modulus 929 with generator 3.
 */
class ModulusField(private val modulus: Int, generator: Int) {
    private val expTable = IntArray(modulus)
    private val logTable = IntArray(modulus)

    /** The zero polynomial of this field. */
    @JvmField
    val zero: MultiRoleHolder

    init {
        var x = 1
        for (i in 0 until modulus) {
            expTable[i] = x
            x = x * generator % modulus
        }
        for (i in 0 until modulus - 1) {
            logTable[expTable[i]] = i
        }
        zero = MultiRoleHolder(this, intArrayOf(0))
    }

    fun add(a: Int, b: Int): Int = (a + b) % modulus

    fun multiply(a: Int, b: Int): Int =
        if (a == 0 || b == 0) 0 else expTable[(logTable[a] + logTable[b]) % (modulus - 1)]
}
