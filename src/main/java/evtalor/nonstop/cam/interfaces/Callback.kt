/*
 * A generic single-method callback that hands one value of type T to the receiver.
 */
package evtalor.nonstop.cam.interfaces

interface Callback<T> {
    fun call(t: T)
}
