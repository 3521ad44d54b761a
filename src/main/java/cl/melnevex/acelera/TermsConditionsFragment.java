/*
 * Dialog or embedded fragment that shows the terms-and-conditions HTML from a string resource in a
 * WebView, with a button that dismisses it. The title goes on the dialog when it is shown as one,
 * and on the host activity otherwise.
 */
package cl.melnevex.acelera;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

public class TermsConditionsFragment extends DialogFragment {

    WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_terms_conditions, container, false);
        webView = (WebView) rootView.findViewById(R.id.webViewTermsConditions);
        String mime = "text/html; charset=utf-8";
        String encoding = "utf-8";
        String html = getString(R.string.terms_and_conditions);

        // The HTML is passed as data with a UTF-8 charset, so accented text in the resource
        // displays correctly.
        webView.loadData(html, mime, encoding);

        // getDialog has a value only when the fragment is shown as a dialog, which is why the
        // title goes to the activity in the other case.
        if (getShowsDialog())
            getDialog().setTitle("Términos y Condiciones de uso");
        else getActivity().setTitle("Términos y Condiciones de uso");

        Button buttonExit = (Button) rootView.findViewById(R.id.buttonExit);

        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }
}
