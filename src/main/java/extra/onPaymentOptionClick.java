/*
 * Callback that passes the name of the chosen payment option.
 */
package extra;

public interface onPaymentOptionClick {
    public void onPaymentOption(String paymentname);
}
