/*
 * Builds the settings tab. Two sound switches and a frequency spinner mirror keys in the default
 * SharedPreferences; each change made by the user stores the new value and sends it with the
 * UserInfo token and id. The buttons open the feedback screen in the main container with
 * back-stack support, show the terms and privacy dialogs, and sign out. Sign-out waits for the
 * server's answer, then clearSession wipes the stored user, refreshes UserInfo, logs out of
 * LoginManager, disconnects the chat, empties the chat database and restarts at the login screen
 * in a new task.
 */
package cl.melnevex.acelera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import cl.melnevex.acelera.chat.ChatConnection;
import cl.melnevex.acelera.chat.ChatDBManager;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.models.feedBack;

import com.facebook.login.LoginManager;

import java.util.Arrays;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fourth tab. Notification settings (kept in the default SharedPreferences that MainActivity fills
 * from the server, and sent back on each change), links to feedback, terms and privacy, and sign
 * out.
 */
public class SettingsFragment extends Fragment {

    private static final String TAG = "SettingsFragment";

    /**
     * Values stored under sync_frequency and sent as cuantos: a search notice every this many new
     * results.
     */
    private static final String[] FREQUENCIES = {"1", "5", "10", "30"};
    /**
     * Labels shown in the spinner, matched to FREQUENCIES by index: position 2 shows "Cada 10
     * resultados" and stores "10".
     */
    private static final String[] FREQUENCY_LABELS = {"Con cada resultado nuevo", "Cada 5 resultados", "Cada 10 resultados", "Cada 30 resultados"};

    Switch switchSoundChat;
    Switch switchSoundResult;
    Spinner spinnerFrequency;
    Button buttonFeedback;
    Button buttonTerms;
    Button buttonPrivacy;
    Button buttonLogout;
    SharedPreferences settings;
    /**
     * Spinner position last saved; it starts at the stored value so that the spinner's own first
     * selection event is ignored.
     */
    int frequencyPosition;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The same default preferences LoginActivity writes, so the USER_ID and TOKEN that
        // clearSession removes are the ones saved at login.
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        switchSoundChat = (Switch) view.findViewById(R.id.switchSoundChat);
        switchSoundResult = (Switch) view.findViewById(R.id.switchSoundResult);
        spinnerFrequency = (Spinner) view.findViewById(R.id.spinnerFrequency);
        buttonFeedback = (Button) view.findViewById(R.id.buttonFeedback);
        buttonTerms = (Button) view.findViewById(R.id.buttonTerms);
        buttonPrivacy = (Button) view.findViewById(R.id.buttonPrivacy);
        buttonLogout = (Button) view.findViewById(R.id.buttonLogout);

        // Stored values are shown before the listeners are set, so showing them sends nothing.
        switchSoundChat.setChecked(settings.getBoolean("sound_chat", true));
        // Both switches read as on when the key was never stored.
        switchSoundResult.setChecked(settings.getBoolean("sound_result", true));

        switchSoundChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // sound_chat is sent with tipo mensajes and sound_result with busquedas.
                saveSwitch("sound_chat", isChecked, "mensajes");
            }
        });

        switchSoundResult.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSwitch("sound_result", isChecked, "busquedas");
            }
        });

        ArrayAdapter<String> adapterFrequency = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, FREQUENCY_LABELS);
        adapterFrequency.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFrequency.setAdapter(adapterFrequency);

        // indexOf gives -1 for a stored value that is not in FREQUENCIES, and Math.max turns that
        // into position 0; e.g. a stored "10" selects position 2.
        frequencyPosition = Math.max(Arrays.asList(FREQUENCIES).indexOf(settings.getString("sync_frequency", FREQUENCIES[0])), 0);
        // Selected before the listener is set, and frequencyPosition already equals this position,
        // so any selection event it causes is filtered out below.
        spinnerFrequency.setSelection(frequencyPosition, false);

        spinnerFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its first layout; only a new choice is saved and sent.
                if (position != frequencyPosition) {
                    frequencyPosition = position;
                    // position indexes FREQUENCY_LABELS, and both arrays have four entries in the
                    // same order, so it picks the matching value.
                    saveFrequency(FREQUENCIES[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        buttonFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Replaces what fills container_main and adds the change to the back stack, so
                // back returns to this tab.
                transaction.replace(R.id.container_main, new FeedbackFragment());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        buttonTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TermsConditionsFragment().show(getFragmentManager(), "terms");
            }
        });

        buttonPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PrivacyPolicyFragment().show(getFragmentManager(), "privacy");
            }
        });

        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });

        return view;
    }

    /**
     * Stores the switch and sends it as 1 or 0 with the given tipo ("mensajes" or "busquedas").
     */
    private void saveSwitch(String key, boolean value, String tipo) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        // Committed before the request, so the stored value stays even when sending fails; a
        // failure is only logged and the switch is not turned back.
        editor.commit();

        UserInfo user = UserInfo.getInstance();
        ApiUtils.getAPIService().updateNotificationsConfig(user.getToken(), user.getID(), value ? 1 : 0, tipo).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.w(TAG, "Error enviando la configuración de notificaciones: " + t.getMessage());
            }
        });
    }

    private void saveFrequency(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sync_frequency", value);
        editor.commit();

        UserInfo user = UserInfo.getInstance();
        // value only ever comes from FREQUENCIES, so parseInt always gets one of 1, 5, 10 or 30.
        ApiUtils.getAPIService().updateNotificationsAcum(user.getToken(), user.getID(), Integer.parseInt(value)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.w(TAG, "Error enviando la frecuencia de notificaciones: " + t.getMessage());
            }
        });
    }

    /**
     * Ends the session on the server, then clears it here whatever the answer, and goes back to
     * login with a fresh task.
     */
    private void signOut() {
        // Taken now because the callback runs later, when getActivity may return null if the
        // fragment has been detached.
        final Activity activity = getActivity();
        ApiUtils.getAPIService().signout(UserInfo.getInstance().getToken(), "android").enqueue(new Callback<feedBack>() {
            @Override
            public void onResponse(Call<feedBack> call, Response<feedBack> response) {
                // Both callbacks clear the session, so a refusal or an unreachable server still
                // signs the user out on the device.
                clearSession(activity);
            }

            @Override
            public void onFailure(Call<feedBack> call, Throwable t) {
                Log.w(TAG, "Error cerrando sesión en el servidor: " + t.getMessage());
                clearSession(activity);
            }
        });
    }

    private void clearSession(Activity activity) {
        SharedPreferences.Editor editor = settings.edit();
        // Removes the user keys written at login plus the picture and the last chat time;
        // sound_chat, sound_result, sync_frequency and FIRST_TIME stay, so the slideshow is not
        // shown again.
        editor.remove("USER_ID");
        editor.remove("USER_NAME");
        editor.remove("USER_LASTNAME");
        editor.remove("TOKEN");
        editor.remove("USER_PICTURE");
        editor.remove("LAST_CHAT_RECEIVED_TIME");
        editor.commit();
        // Reloaded after the commit, so the singleton reflects the emptied preferences.
        UserInfo.getInstance().loadData(activity);

        LoginManager.getInstance().logOut();
        ChatConnection.getInstance().disconnect();
        // Local chat records are deleted together with the session.
        ChatDBManager.getInstance().deleteAll();

        Intent intent = new Intent(activity, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity of the current task, so back from the
        // login screen cannot reach the signed-out screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
