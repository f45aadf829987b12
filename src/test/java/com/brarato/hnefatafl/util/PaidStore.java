package com.brarato.hnefatafl.util;

/**
 * Test-only: tells the stand-in store that the user owns an item, or nothing again.
 */
public class PaidStore {
    public static void buy(String sku) {
        IabHelper.owned.put(sku, new Purchase(sku, sku));
    }

    public static void reset() {
        IabHelper.owned.clear();
    }
}
