package com.dordenix.aether.plugin.mediation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * A random order of the items in which a heavier item is more likely to come earlier: an item of
 * weight 3 comes before one of weight 1 three times in four. Items of weight 0 or less come last.
 */
public class WeightedShuffledList<T> {

    public interface WeightFunc<T> {
        double weight(T item);
    }

    private final List<T> mItems;
    private final WeightFunc<T> mWeightFunc;
    private final Random mRandom = new Random();

    public WeightedShuffledList(List<T> items, WeightFunc<T> weightFunc) {
        mItems = items;
        mWeightFunc = weightFunc;
    }

    public List<T> shuffle() {
        // Each item draws an exponential time with its weight as the rate; the earliest goes first.
        final double[] keys = new double[mItems.size()];
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            double weight = mWeightFunc.weight(mItems.get(i));
            keys[i] = weight > 0 ? -Math.log(1.0 - mRandom.nextDouble()) / weight : Double.POSITIVE_INFINITY;
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(keys[a], keys[b]);
            }
        });
        List<T> result = new ArrayList<>();
        for (int i : order) {
            result.add(mItems.get(i));
        }
        return result;
    }
}
