package cl.melnevex.acelera.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import cl.melnevex.acelera.models.UserInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives push-token refreshes. The new token is sent to the server when a user is logged in, and
 * otherwise kept in preferences.
 */
public class FirebaseAcelera extends FirebaseInstanceIdService {

    private static String TAG = "FirebaseInstanceIdService";

    /**
     * Called when the InstanceID token is generated or updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Send updated token to the server
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String refreshedToken) {

        APIService mAPIService = ApiUtils.getAPIService();
        UserInfo userInfo = UserInfo.getInstance();

        // The token is sent when a user is logged in: a non-zero user ID and a session token. Any
        // other case falls through to local storage.
        if (userInfo.getID() != 0 && !userInfo.getToken().equals("") ) {
            // "android" tells the server which platform the push token belongs to.
            mAPIService.sendToken( userInfo.getToken(), userInfo.getID(), refreshedToken, "android").enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only a successful response is logged. A response with an error status is
                    // neither logged nor retried.
                    if (response.isSuccessful()) {
                        Log.w(TAG, "Registrado exitosamente el token de Notification push");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.w(TAG, "Error registrando el token de Notification push");
                }
            });
        }else {
            // Keep the token locally until it can be sent to the server
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("TOKEN_NOTIFICATION_PUSH", refreshedToken );
            // commit() writes synchronously, so the token is on disk before this service call
            // returns.
            editor.commit();
        }
    }
}
