package com.galdemex.store;

import java.util.List;

public interface IStore {
    void addListener(IStoreListener listener);
    void removeListener(IStoreListener listener);
    void startQueryProducts();
    void appendQueryProducts(List<String> productIDList, int feeType);
    /**
     * The second argument is passed through under its spelling as given.
     */
    void buyWithInfo(String productId, String playload);
    void consume(String purchaseToken);
}
