/*
 * Mutable holder for one product's identifier, list and base prices as numbers and formatted text,
 * currency code and offer end time, with no behavior.
 */
package com.pelvolin.warframemobile;

/**
 * Price data of one catalog product
 */
public class CatalogProductData
{
	public String productId;
	public long listPriceMicros;
    public long basePriceMicros;
	public String currencyCode;
	public String listPriceFormatted;
    public String basePriceFormatted;
    public long offerEndTime;
}
