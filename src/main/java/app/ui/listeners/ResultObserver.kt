package app.ui.listeners

import androidx.lifecycle.Observer

/** Hands each LiveData value to [callback]; [kind] is the caller's tag and does not change delivery. */
class ResultObserver(val callback: Function1<Any?, Unit>, val kind: Int) : Observer<Any?> {
    /**
     * Null values are passed on too; callback decides what they mean.
     */
    override fun onChanged(value: Any?) = callback(value)
}
