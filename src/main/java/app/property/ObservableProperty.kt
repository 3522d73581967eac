package app.property

import kotlin.reflect.KProperty as Property

/**
 * Implements the core logic of a property delegate for a read/write property that calls callback functions on changes.
 */
abstract class ObservableProperty<V>(initialValue: V) : ReadWriteProperty<Any?, V> {
    /**
     * There is one backing value per delegate, and thisRef is ignored.
     */
    private var value = initialValue

    /**
     * The callback to be called right after the value of [property] has changed from [oldValue] to [newValue].
     */
    protected abstract fun afterChange(property: Property<*>, oldValue: V, newValue: V)

    /**
     * The callback to be called before the value of [property] is changed to [newValue].
     * The value of the property hasn't been changed yet when this function is called.
     * If the callback returns `true` the value of the property is being set to [newValue],
     * and `false` cancels the modification.
     */
    protected open fun beforeChange(property: Property<*>, oldValue: V, newValue: V): Boolean = true

    override fun getValue(thisRef: Any?, property: Property<*>): V {
        return value
    }

    override fun setValue(thisRef: Any?, property: Property<*>, value: V) {
        val oldValue = this.value
        // A false result leaves the value unchanged and skips afterChange.
        if (!beforeChange(property, oldValue, value)) {
            return
        }
        // The value is stored before afterChange runs, so reading the property inside it gives
        // newValue, even when newValue equals oldValue.
        this.value = value
        afterChange(property, oldValue, value)
    }
}
