/*
 * Inline forEach helpers for three Android sparse collections pass each key and value in index
 * order, and throw ConcurrentModificationException if the action changes the entry count.
 */
package collections

import android.util.SparseArray
import android.util.SparseBooleanArray
import android.util.SparseIntArray
import java.util.ConcurrentModificationException

inline fun <E> SparseArray<E>.forEach(action: (key: Int, value: E) -> Unit) {
    val size = size()
    for (i in 0..size - 1) {
        action(keyAt(i), valueAt(i))
        // Only a changed count is caught, so replacing a value passes; an empty array gives the
        // empty range 0..-1 and no call.
        if (size != size()) throw ConcurrentModificationException()
    }
}

inline fun SparseBooleanArray.forEach(action: (key: Int, value: Boolean) -> Unit) {
    val size = size()
    for (i in 0..size - 1) {
        action(keyAt(i), valueAt(i))
        if (size != size()) throw ConcurrentModificationException()
    }
}

inline fun SparseIntArray.forEach(action: (key: Int, value: Int) -> Unit) {
    val size = size()
    for (i in 0..size - 1) {
        action(keyAt(i), valueAt(i))
        if (size != size()) throw ConcurrentModificationException()
    }
}
