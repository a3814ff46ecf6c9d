/*
 * Pairs a payment method's label with an int image value; both are fixed by the constructor and
 * read back through getters.
 */
package model;

public class PaymentoptionModel {
    private String paymentmethod;
    private int paymentImg;

    public PaymentoptionModel(String paymentmethod, int paymentImg) {
        this.paymentmethod = paymentmethod;
        this.paymentImg = paymentImg;
    }

    public String getPaymentmethod() {
        return paymentmethod;
    }

    public int getPaymentImg() {
        return paymentImg;
    }
}
