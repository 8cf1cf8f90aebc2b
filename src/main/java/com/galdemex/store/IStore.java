/*
 * Declares store operations: registering listeners, querying products, buying with a payload, and
 * consuming a purchase token.
 */
package com.galdemex.store;

import java.util.List;

public interface IStore {
    void addListener(IStoreListener listener);
    void removeListener(IStoreListener listener);
    void startQueryProducts();
    void appendQueryProducts(List<String> productIDList, int feeType);
    void buyWithInfo(String productId, String payload);
    void consume(String purchaseToken);
}
