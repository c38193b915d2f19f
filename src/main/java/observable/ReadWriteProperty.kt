package observable

import kotlin.reflect.KProperty

/**
 * The delegate contract used by the "by" operator. T is the owner type the property is read on; V
 * is the property's value type.
 */
interface ReadWriteProperty<T, V> {

    /**
     * Returns the value of the property for the given object.
     * @param thisRef the reference to the object for which the value is requested.
     * @param property the metadata for the property.
     * @return the property value.
     */
    public operator fun getValue(thisRef: T, property: KProperty<*>): V

    /**
     * Sets the value of the property for the given object.
     * @param thisRef the reference to the object for which the value is set.
     * @param property the metadata for the property.
     * @param value the value to set.
     */
    public operator fun setValue(thisRef: T, property: KProperty<*>, value: V)
}
