/*
 * Shows the PAGES texts one at a time, then opens MainActivity. The Next button advances page and
 * hides itself on the last page. The Start button's listener works on any page and finishes this
 * activity after starting the main one.
 */
package cl.melnevex.acelera.slideshow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cl.melnevex.acelera.MainActivity;
import cl.melnevex.acelera.R;

/**
 * First-run introduction. "Siguiente" steps through a few pages about the app and "Comenzar"
 * opens the main screen.
 */
public class SlideshowActivity extends AppCompatActivity {

    /**
     * Display order follows this array; adding or removing a page needs no other change, because
     * the hide check uses PAGES.length.
     */
    private static final String[] PAGES = {
            "Desliza los autos: a la derecha para acelerar si te gusta, a la izquierda para frenar.",
            "Busca por tipo, marca, precio y región, y guarda tus búsquedas para recibir avisos.",
            "Publica tu auto con fotos y un video, y conversa por chat con compradores y vendedores."
    };

    TextView textViewSlide;
    Button buttonNext;
    Button buttonStart;
    /**
     * Index of the shown page, starting at 0; it is not saved, so a recreated activity starts
     * again from the first page.
     */
    int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slideshow);

        textViewSlide = (TextView) findViewById(R.id.textViewSlide);
        buttonNext = (Button) findViewById(R.id.buttonNext);
        buttonStart = (Button) findViewById(R.id.buttonStart);

        textViewSlide.setText(PAGES[page]);

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three pages, the first click shows index 1 and the second shows index 2,
                // which equals length - 1 and hides the button, so index 3 is never reached.
                page++;
                textViewSlide.setText(PAGES[page]);
                // The last page only offers "Comenzar".
                if (page == PAGES.length - 1) {
                    buttonNext.setVisibility(View.GONE);
                }
            }
        });

        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SlideshowActivity.this, MainActivity.class));
                // Finishing takes the slideshow off the back stack, so Back from the main screen
                // does not return here.
                finish();
            }
        });
    }
}
