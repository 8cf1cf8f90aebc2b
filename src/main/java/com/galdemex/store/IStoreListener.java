/*
 * Declares store callbacks for readiness, product listings and purchase outcomes, passed as
 * strings.
 */
package com.galdemex.store;

public interface IStoreListener {
    void onStoreReady();
    void onProductsListed(String products);
    void onPurchased(String result);
    void onPurchaseFailed(String result);
}
