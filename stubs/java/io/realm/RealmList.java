package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for io.realm.RealmList (Realm Java 10.x), the list field type of the model classes.
 * Objects added to a stored object's list are stored at the next commit.
 */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }
}
