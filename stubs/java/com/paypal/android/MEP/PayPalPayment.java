package com.paypal.android.MEP;

import java.math.BigDecimal;

/**
 * Stand-in for the PayPal library's payment: the details of a payment to check out.
 */
public class PayPalPayment {

    /** Read by PayPal.checkout */
    BigDecimal subtotal;
    private String currencyType;
    private String recipient;
    private String merchantName;
    private String description;

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
