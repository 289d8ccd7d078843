package com.pelvolin.warframemobile;

/**
 * Plain record of one purchase; fields are package-private with no validation.
 */
public class PurchaseData {
    String accountId;
    String productId;
    String purchaseToken;
    int purchaseState;
    boolean isAcknowledged;
}
