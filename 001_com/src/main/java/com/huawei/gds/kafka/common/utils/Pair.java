package com.huawei.gds.kafka.common.utils;

/**
 * Immutable pair of two values.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Pair<A, B> {
    private final A first;

    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public String toString() {
        // Uses toString of both values, so a null value prints as null, e.g. (a, null).
        return "(" + first + ", " + second + ")";
    }
}
