/*
 * Defines an Int-producing random source whose companion forwards nextInt to a default
 * implementation fetched once.
 */
package app.random2

import java.io.Serializable
import app.platform.RandomImpls

abstract class Random2 {

    abstract fun nextInt() : Int

    companion object Default : Random2(), Serializable {
        private val defaultImpl = RandomImpls.implementations.defaultRandom()

        override fun nextInt() = defaultImpl.nextInt()
    }
}
