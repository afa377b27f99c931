/*
 * Stand-in for the in-app billing inventory (see IabHelper): a user who has bought nothing owns
 * no purchase.
 */
package com.quatedor.weatherforecats.util;

public class Inventory {
	public Purchase getPurchase(String sku) {
		return null;
	}
}
