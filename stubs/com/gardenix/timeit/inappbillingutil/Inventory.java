// Stand-in for the in-app billing inventory (Inventory of Google's billing sample): it never holds a purchase.
package com.gardenix.timeit.inappbillingutil;

/**
 * The stand-in store sells nothing, so no product is ever owned.
 */
public class Inventory {

    Inventory() {
    }

    public boolean hasPurchase(String sku) {
        return false;
    }
}
