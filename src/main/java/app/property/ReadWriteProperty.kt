package app.property

import kotlin.reflect.KProperty as Property

/**
 * Because of `in T`, a delegate typed for Any? can serve properties on owners of any type.
 */
interface ReadWriteProperty<in T, V> {
    /**
     * Returns the value of the property for the given object.
     * @param thisRef the object for which the value is requested.
     * @param property the metadata for the property.
     * @return the property value.
     */
    operator fun getValue(thisRef: T, property: Property<*>): V

    /**
     * Sets the value of the property for the given object.
     * @param thisRef the object for which the value is requested.
     * @param property the metadata for the property.
     * @param value the value to set.
     */
    operator fun setValue(thisRef: T, property: Property<*>, value: V)
}
