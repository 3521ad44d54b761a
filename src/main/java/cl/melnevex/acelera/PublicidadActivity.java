/*
 * Looks up the ad chosen by the caller in the CarList singleton and fills the screen with its
 * image, text and button labels, all taken from that Publicidad. The open button hands the ad's
 * URL to whichever app handles ACTION_VIEW while this screen stays open, and the close button
 * finishes it.
 */
package cl.melnevex.acelera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cl.melnevex.acelera.models.CarList;
import cl.melnevex.acelera.models.Publicidad;

/**
 * Shows one ad between swipes. The "ID_PUBLICIDAD" extra is its 1-based position in CarList's ad
 * list; one button opens the ad's link, the other closes the screen.
 */
public class PublicidadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicidad);

        // Defaults to 1, so without the extra the first ad, index 0, is shown; e.g. ID_PUBLICIDAD
        // 3 reads index 2.
        int idPublicidad = getIntent().getIntExtra("ID_PUBLICIDAD", 1);
        final Publicidad publicidad = CarList.getInstance().getPublicidad(idPublicidad - 1);

        ImageView imageView = (ImageView) findViewById(R.id.imageViewPublicidad);
        TextView textView = (TextView) findViewById(R.id.textViewPublicidad);
        Button buttonOpen = (Button) findViewById(R.id.buttonOpen);
        Button buttonClose = (Button) findViewById(R.id.buttonClose);

        GlideApp.with(this).load(publicidad.getImagenUrl())
                .placeholder(R.drawable.placeholder2)
                .into(imageView);
        textView.setText(publicidad.getTextoPublicidad());
        buttonOpen.setText(publicidad.getTextoAbrir());
        buttonClose.setText(publicidad.getTextoCerrar());

        buttonOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity stays open, so back from the app that shows the link returns here.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(publicidad.getUrlPublicidad())));
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
