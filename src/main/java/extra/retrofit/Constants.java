/*
 * Fixed values whose names match the merchant, channel, industry, website and callback fields of
 * Api.getChecksum.
 */
package extra.retrofit;

public class Constants {

    // Paytm merchant id
    public static final String M_ID = "YOUR_MERCHANT_ID";
    public static final String CHANNEL_ID = "WEB";
    public static final String INDUSTRY_TYPE_ID = "Retail";
    public static final String WEBSITE = "WEBPROD";
    public static final String CALLBACK_URL = "https://securegw.paytm.in/theia/paytmCallback";
}
