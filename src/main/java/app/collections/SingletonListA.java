/*
 * Puts the item in a one-element Object array and returns the List that y_2.a makes from it.
 */
package app.collections;

import androidx.core.graphics.y_2;

import java.util.List;

public abstract class SingletonListA {
    public static List asSingletonList(Object item) {
        return y_2.a(new Object[]{item});
    }
}
