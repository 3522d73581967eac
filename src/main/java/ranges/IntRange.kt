package ranges

/**
 * A range of values of type `Int`.
 */
public class IntRange(start: Int, endInclusive: Int) : ba.a_2(start, endInclusive, 1) {

    public val start: Int get() = a()

    public val endInclusive: Int get() = b()


    override fun isEmpty(): Boolean = a() > b()

    public override fun equals(other: Any?): Boolean = other is IntRange && (isEmpty() && other.isEmpty() ||
            a() == other.a() && b() == other.b())

    /**
     * Every empty range hashes to -1, matching equals, which treats all empty ranges as equal
     * whatever their bounds.
     */
    public override fun hashCode(): Int = if (isEmpty()) -1 else (31 * a() + b())

    public override fun toString(): String = "${a()}..${b()}"

    public companion object {
        /** An empty range of values of type Int. */
        public val EMPTY: IntRange = IntRange(1, 0)
    }
}
