/*
 * Plain stand-in for the Play billing helper's product details: the price the store shows.
 */
package com.brarato.hnefatafl.util;

public class SkuDetails {
    String mPrice;

    public String getPrice() {
        return mPrice;
    }
}
