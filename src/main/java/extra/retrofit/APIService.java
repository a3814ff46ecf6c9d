/*
 * Retrofit interface whose single GET on roadsideassists returns the results as a list of
 * RSAModel.
 */
package extra.retrofit;

import java.util.ArrayList;

import model.RSAModel;

import retrofit2.Call;
import retrofit2.http.GET;

public interface APIService {
    // fetch all roadside assists
    @GET("roadsideassists")
    Call<ArrayList<RSAModel>> getUserData();
}
