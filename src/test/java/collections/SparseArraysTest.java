/*
 * Checks the forEach functions imported from SparseArraysKt on SparseArray, SparseBooleanArray and
 * SparseIntArray. Every visit goes through see, which appends key=value to one shared string, so a
 * single assertion checks the order across all calls. Then each array is changed from inside its
 * own callback, and forEach must throw ConcurrentModificationException.
 */
package collections;

import static collections.SparseArraysKt.forEach;
import static org.junit.Assert.*;

import android.util.*;

import java.util.ConcurrentModificationException;

import kotlin.Unit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SparseArraysTest {
    /**
     * Collects output across every forEach call in the test, in call order.
     */
    private String seen = "";

    /**
     * Returns Unit.INSTANCE because the Kotlin callback type expects a Unit result when it is
     * called from Java.
     */
    private Unit see(int key, Object value) {
        seen += key + "=" + value + " ";
        return Unit.INSTANCE;
    }

    @Test
    public void forEachVisitsInKeyOrderAndFailsOnChange() {
        SparseArray<String> objects = new SparseArray<>();
        objects.put(7, "b");
        objects.put(2, "a");
        SparseBooleanArray flags = new SparseBooleanArray();
        flags.put(3, true);
        flags.put(1, false);
        SparseIntArray ints = new SparseIntArray();
        ints.put(9, 90);
        ints.put(4, 40);
        // An empty array must add nothing to seen.
        forEach(new SparseArray<String>(), this::see);
        forEach(objects, this::see);
        forEach(flags, this::see);
        forEach(ints, this::see);
        // Keys were put in descending order (7 before 2), so this order shows that each array is
        // visited by ascending key.
        assertEquals("2=a 7=b 1=false 3=true 4=40 9=90 ", seen);
        assertThrows(ConcurrentModificationException.class,
                () -> forEach(objects, (k, v) -> { objects.remove(7); return Unit.INSTANCE; }));
        // With one entry left, the change happens during the last visit, so the throw has to come
        // from a check made after the callback.
        flags.delete(3);
        assertThrows(ConcurrentModificationException.class,
                () -> forEach(flags, (k, v) -> { flags.put(k + 1, v); return Unit.INSTANCE; }));
        ints.delete(9);
        assertThrows(ConcurrentModificationException.class,
                () -> forEach(ints, (k, v) -> { ints.delete(k); return Unit.INSTANCE; }));
    }
}
