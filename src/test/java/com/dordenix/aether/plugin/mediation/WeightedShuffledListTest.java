/*
 * Checks by repeated trials that WeightedShuffledList.shuffle keeps every item and orders by
 * weight, here each Integer's own value, with zero weight last.
 */
package com.dordenix.aether.plugin.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class WeightedShuffledListTest {
    private static final WeightedShuffledList.WeightFunc<Integer> OWN_VALUE = item -> item;

    @Test
    public void aHeavierItemComesFirstInProportionToItsWeight() {
        int heavierFirst = 0;
        for (int i = 0; i < 4000; i++) {
            List<Integer> order = new WeightedShuffledList<>(Arrays.asList(1, 3), OWN_VALUE).shuffle();
            assertEquals(new HashSet<>(Arrays.asList(1, 3)), new HashSet<>(order));
            if (order.get(0) == 3) {
                heavierFirst++;
            }
        }
        // If the first pick is proportional to weight, 3 leads with chance 3 in 4, about 3000 of
        // 4000 runs; the band allows 200 either side.
        assertTrue(String.valueOf(heavierFirst), heavierFirst > 2800 && heavierFirst < 3200);
    }

    @Test
    public void anItemWithoutWeightComesLast() {
        for (int i = 0; i < 100; i++) {
            List<Integer> order = new WeightedShuffledList<>(Arrays.asList(0, 1, 2), OWN_VALUE).shuffle();
            assertEquals(Integer.valueOf(0), order.get(2));
        }
    }
}
