/*
 * A Random2 whose nextInt delegates to the subclass's java.util.Random.
 */
package app.random2

import java.util.Random

abstract class BaseRandom : Random2() {
    abstract fun getRandom(): Random

    override fun nextInt(): Int = getRandom().nextInt()
}
