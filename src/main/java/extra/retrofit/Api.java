/*
 * Retrofit interface for the Paytm checksum endpoint. getChecksum posts eight merchant and order
 * values as form-encoded fields to generateChecksum.php and parses the reply into Checksum.
 */
package extra.retrofit;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import torlevio.com.ntpc02.Whee.Config;

    public interface Api {

        /**
         * The trailing slash lets Retrofit resolve generateChecksum.php under the paytm/ path.
         */
        String BASE_URL = Config.WEB + "paytm/";

        @FormUrlEncoded
        @POST("generateChecksum.php")
        Call<Checksum> getChecksum(
                @Field("MID") String mId,
                @Field("ORDER_ID") String orderId,
                @Field("CUST_ID") String custId,
                @Field("CHANNEL_ID") String channelId,
                @Field("TXN_AMOUNT") String txnAmount,
                @Field("WEBSITE") String website,
                @Field("CALLBACK_URL") String callBackUrl,
                @Field("INDUSTRY_TYPE_ID") String indId
        );

    }
