/*
 * Supplies the default Random2, a ThreadLocalRandomProvider, through a shared instance.
 */
package app.platform

import app.random.ThreadLocalRandomProvider
import app.random2.Random2

class RandomImpls {
    fun defaultRandom(): Random2 = ThreadLocalRandomProvider()

    companion object {
        val implementations = RandomImpls()
    }
}
