/*
 * getPurchase ignores its sku.
 */
package com.iap;

/**
 * Stand-in for the store billing helper's inventory (see IabHelper): it never holds a purchase.
 */
public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}
