package reflect

/**
 * Base interface of [MutableProperty.Setter].
 */
interface Accessor<V> : ca.b_2<V>, k9.c_2<V>
