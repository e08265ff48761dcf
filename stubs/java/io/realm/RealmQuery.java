/*
 * Runs queries in memory: every object the source gives is tested against every condition, then
 * sorted and cut to the limit. findAll copies the matches into a list fixed at that moment, unlike
 * Realm's live RealmResults.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Stand-in for io.realm.RealmQuery (Realm Java 10.x). Conditions name a field or a dotted path
 * through links and lists ("podcast.collectionId", "episodes.id"); a path through a list matches
 * when any element matches. Each call adds to this query and returns it.
 */
public class RealmQuery<E> {
    private final BaseRealm realm;
    private final Supplier<List<E>> source;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<E> order;
    private long limit = -1;

    RealmQuery(BaseRealm realm, Supplier<List<E>> source) {
        this.realm = realm;
        this.source = source;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, stored -> Objects.equals(stored, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return where(fieldName, stored -> Objects.equals(stored, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return where(fieldName, stored -> RealmCache.sameValue(stored, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return where(fieldName, stored -> RealmCache.sameValue(stored, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return where(fieldName, stored -> RealmCache.sameValue(stored, value));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return where(fieldName, stored -> stored instanceof String && ((String) stored).contains(value));
    }

    /**
     * Nulls sort first in ascending order, as in Realm.
     */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> comparator = (a, b) -> RealmCache.compare(first(a, fieldName), first(b, fieldName));
        order = sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator;
        return this;
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        sort(fieldName2, sortOrder2);
        Comparator<E> second = order;
        sort(fieldName1, sortOrder1);
        order = order.thenComparing(second);
        return this;
    }

    /**
     * A negative limit means no limit, and zero gives an empty result, whereas Realm rejects any
     * limit below one with an IllegalArgumentException.
     */
    public RealmQuery<E> limit(long limit) {
        this.limit = limit;
        return this;
    }

    public long count() {
        return find().size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, find());
    }

    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    private RealmQuery<E> where(String fieldName, Predicate<Object> test) {
        conditions.add(object -> {
            for (Object stored : RealmCache.values(object, fieldName))
                if (test.test(stored))
                    return true;
            return false;
        });
        return this;
    }

    private static Object first(Object object, String fieldName) {
        List<Object> values = RealmCache.values(object, fieldName);
        return values.isEmpty() ? null : values.get(0);
    }

    private List<E> find() {
        List<E> found = new ArrayList<>();
        synchronized (realm.cache) {
            candidates:
            for (E object : source.get()) {
                for (Predicate<Object> condition : conditions)
                    if (!condition.test(object))
                        continue candidates;
                found.add(object);
            }
            if (order != null)
                found.sort(order);
        }
        if (limit >= 0 && found.size() > limit)
            found = new ArrayList<>(found.subList(0, (int) limit));
        return found;
    }
}
