/*
 * Stand-in for an in-app billing purchase (see IabHelper): the SKU that was bought.
 */
package com.quatedor.weatherforecats.util;

public class Purchase {
	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
