/*
 * Supplies a java.util.Random per thread, creating each thread's instance lazily on its first
 * getRandom call.
 */
package app.random2

import java.util.Random

class PlatformRandom : BaseRandom() {
    // one Random instance per thread
    private val implStorage = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun getRandom(): Random {
        return implStorage.get()
    }
}
