/*
 * Builds the Retrofit APIService for the REST server from a single base URL.
 */
package cl.melnevex.acelera.helpers;

/**
 * Entry point to the REST server. BASE_URL comes from the system property acelera.api.url and
 * must end in "/", because WebpayActivity appends a path to it.
 */
public class ApiUtils {

    /**
     * Read once when the class is initialized, so setting the property later has no effect.
     */
    public static final String BASE_URL = System.getProperty("acelera.api.url", "https://acelera.example/");

    public static APIService getAPIService() {
        return RetrofitClient.getClient(BASE_URL).create(APIService.class);
    }
}
