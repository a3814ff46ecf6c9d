/*
 * getJSON1 fetches a JSONResponse from a full URL given on each call through @Url.
 */
package extra.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface RequestInterface {

    Call<JSONResponse> getJSON();

    @GET
    Call<JSONResponse> getJSON1(@Url String url);
}
