/*
 * Stores entries under running weight totals in a sorted map, so that a uniform draw can be mapped
 * to an entry.
 */
package com.melredex.melredex.model;

import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;

// Picks elements at random, each with a probability proportional to its weight
public class RandomCollection<E> {
    private final NavigableMap<Double, E> map = new TreeMap<>();
    private final Random random;
    private double total = 0;

    private RandomCollection(Random random) {
        this.random = random;
    }

    RandomCollection() {
        this(new Random());
    }

    /**
     * Weights of zero or less are dropped. For example, weights .2 and .15 give keys .2 and .35.
     */
    public void add(double weight, E result) {
        if (weight <= 0) return;
        total += weight;
        map.put(total, result);
    }

    /**
     * Needs at least one entry. With keys .2 and .35, a draw of .3 maps via ceilingEntry to key
     * .35.
     */
    public E next() {
        double value = random.nextDouble() * total;
        return map.ceilingEntry(value).getValue();
    }
}
