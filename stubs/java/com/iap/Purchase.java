/*
 * Keeps only the sku it was built with.
 */
package com.iap;

/**
 * Stand-in for the store billing helper's purchase record (see IabHelper).
 */
public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
