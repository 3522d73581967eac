package reflect

/**
 * Base interface of [MutableProperty.Setter].
 */
interface Accessor<V> : kotlin.reflect.KCallable<V>, kotlin.Function<V>
