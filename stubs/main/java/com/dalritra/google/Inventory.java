/*
 * Stand-in for the Play billing helper's Inventory (com.dalritra.google): the purchases owned and not
 * yet consumed, by product id.
 */
package com.dalritra.google;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	Inventory(Map<String, Purchase> purchases) {
		mPurchaseMap.putAll(purchases);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
}
