/*
 * Displays the privacy policy, an HTML string resource, in a WebView inside either a dialog or a
 * regular fragment, with a button that closes it; the title is set on the dialog or on the host
 * activity depending on how the fragment is shown.
 */
package cl.melnevex.acelera;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

public class PrivacyPolicyFragment extends DialogFragment {

    WebView webView;

    public PrivacyPolicyFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_privacy_policy, container, false);

        webView = (WebView) view.findViewById(R.id.webViewPrivacyPolicy);
        // The MIME type declares UTF-8 so that non-ASCII characters in the resource are decoded as
        // UTF-8.
        webView.loadData(getString(R.string.privacy_policy), "text/html; charset=utf-8", "utf-8");

        // Set title on the dialog or on the activity
        String title = "Políticas de Privacidad";
        // getShowsDialog() is true when the fragment is shown as a dialog, and only then is
        // getDialog() used for the title.
        if (getShowsDialog()) {
            getDialog().setTitle(title);
        } else {
            getActivity().setTitle(title);
        }

        Button b = (Button) view.findViewById(R.id.buttonExit);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyFragment.this.dismiss();
            }
        });

        return view;
    }

}
