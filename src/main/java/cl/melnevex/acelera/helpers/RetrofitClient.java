/*
 * Builds one shared Retrofit instance on first use and hands that same instance to every later
 * caller. The instance uses a lenient Gson converter, an RxJava call adapter and an OkHttp client
 * with long timeouts.
 */
package cl.melnevex.acelera.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    /**
     * Stays null until the first getClient call, and nothing in this class reassigns it after
     * that.
     */
    private static Retrofit retrofit = null;


    /**
     * baseUrl is used only on the first call. Later calls return the existing instance, whatever
     * URL they pass.
     */
    public static Retrofit getClient(String baseUrl) {

        if (retrofit == null) {

            // Lenient mode lets Gson accept JSON that strict parsing would reject.
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            // Both reading a response and opening a connection give up after 60 seconds.
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS);

            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(httpClient.build())
                    .build();
        }
        return retrofit;
    }

}
