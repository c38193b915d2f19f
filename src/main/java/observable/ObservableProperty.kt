/*
 * Stores one delegated value and passes every write through shouldChange, which allows all writes
 * unless overridden; only accepted writes are stored.
 */
package observable

import kotlin.reflect.KProperty

abstract class ObservableProperty<V>(
        initialValue: V
) : ReadWriteProperty<Any?, V> {

    private var value = initialValue

    protected abstract fun onChanged(property: KProperty<*>, oldValue: V, newValue: V)
    protected open fun shouldChange(property: KProperty<*>, oldValue: V, newValue: V): Boolean = true

    override fun getValue(
        thisRef: Any?,
        property: KProperty<*>
    ): V = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        val oldValue = this.value
        if (shouldChange(property, oldValue, value)) {
            this.value = value
            // Runs after the store, so a read made inside onChanged already sees the new value.
            onChanged(property, oldValue, value)
        }
    }
}
