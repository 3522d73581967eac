package reflect

/**
 * Represents a variable.
 */
interface MutableProperty<V> : Property0<V>, Property<V> {
    /**
     * Represents a setter of the variable. Instances of this interface are obtainable via the [setter] property of the
     * variable.
     */
    public val setter: Setter<V>

    /**
     * An interface representing a setter of a [MutableProperty] with 0 arguments.
     */
    public interface Setter<V> : Accessor<Unit>, (V) -> Unit
}
