/*
 * Shows a payment web page for one car inside a WebView and closes itself when that page reaches a
 * success or rejection address. init builds the query from the car id in the launch intent and the
 * current user's token, loads it, and installs MyBrowser. MyBrowser's onPageFinished compares each
 * finished address with the two result addresses, which are built from the same query string.
 */
package cl.melnevex.acelera;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.models.UserInfo;

public class WebpayActivity extends AppCompatActivity {
    WebView webView;
    final Context context = this;
    /**
     * Ends in "?", so the query built in init starts with "&", and the result addresses put
     * "action=..." right after the "?".
     */
    private static String WEBPAY_PATH = ApiUtils.BASE_URL + "pagar.php?";
    String vars;
    int idauto;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webpay);
        init();
    }

    private void init(){
        Bundle extras = getIntent().getExtras();
        idauto = extras.getInt("ID_AUTO", -1);
        // Example: car 7 gives "&idauto=7&token=" followed by the token, so the success address is
        // WEBPAY_PATH + "action=exito&idauto=7&token=..." and must match this text exactly.
        vars = "&idauto="+idauto+"&token="+UserInfo.getInstance().getToken();
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new MyBrowser(this));
        webView.loadUrl(WEBPAY_PATH+vars);

    }

    /**
     * Back does not leave the page; the screen closes only when a result address finishes loading.
     */
    @Override
    public void onBackPressed(){
        //Do nothing
    }

    private class MyBrowser extends WebViewClient {
        private WebpayActivity activity;
        public MyBrowser(WebpayActivity activity){
            this.activity = activity;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Exact string match: a result address with any extra or reordered parameter does not
            // close the screen.
            if(url.equals(WEBPAY_PATH+"action=exito"+vars)){
                activity.finish();
                showMessage("Pago recibido");
            }else if(url.equals(WEBPAY_PATH+"action=rechazo"+vars)){
                activity.finish();
                showMessage("Transacción rechazada");
            }
        }
    }

    private void showMessage(String message){
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
