/*
 * Feeds the swipe deck with one card per car in the CarList singleton, reading the list again on
 * every call. Each card shows the owner's photo and name, mileage and price, comments, the car's
 * make, model and year, and a photo pager. The card container passes taps to clickedPager, which
 * sends them to the card's pager adapter as left or right clicks. It also passes profile taps to
 * clickedProfile, which opens the owner's profile.
 */
package cl.melnevex.acelera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.melnevex.acelera.models.Car;
import cl.melnevex.acelera.models.CarList;
import cl.melnevex.swipedeck.CardContainer;

import java.util.Locale;

public class SwipeDeckAdapter extends BaseAdapter {

    CustomViewPager mViewPager;
    CustomViewPagerAdapter mViewPagerAdapter;

    private Context context;

    SwipeDeckAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as zero cards, so the deck can be attached before the cars have
        // loaded.
        return CarList.getInstance().getModelos() != null ? CarList.getInstance().getModelos().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return CarList.getInstance().getModelos().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so a card's id can be used as an index into the car list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Car modelo = CarList.getInstance().getModelos().get(position);
        View v = convertView;

        // A recycled view is reused as is, and a new card is inflated only when none is given.
        if (v == null) {
            try {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                v = inflater.inflate(R.layout.fragment_car_slide, parent, false);
            } catch (Exception e) {

            }
        }

        ImageView imageProfile = (ImageView) v.findViewById(R.id.imageProfile);
        GlideApp.with(context)
                .load(modelo.getPerfil())
                .placeholder(R.drawable.placeholder2)
                .circleCrop()
                .into(imageProfile);

        TextView textViewProfileName = (TextView) v.findViewById(R.id.textViewProfileName);
        textViewProfileName.setText(modelo.getUsuario());

        TextView textViewDetails = (TextView) v.findViewById(R.id.textViewDescription2);
        // Numbers are grouped for the current locale and then commas become dots. Example: with
        // comma grouping, 45000 km and price 5990000 give "45.000 kms • $5.990.000", with the
        // dollar sign drawn small by Html.fromHtml.
        String details = String.format("%s kms • <small>$</small>%s", String.format(Locale.getDefault(), "%,d", modelo.getKilometraje()).replace(",", "."), String.format(Locale.getDefault(), "%,d", modelo.getPrecio()).replace(",", "."));

        textViewDetails.setText(Html.fromHtml(details));
        TextView textViewDescription3 = (TextView) v.findViewById(R.id.textViewDescription3);
        textViewDescription3.setText(modelo.getComentarios());

        // Each card gets its own pager adapter built for its list position, so its photos match
        // its car even when the view is recycled.
        CustomViewPagerAdapter adapter = new CustomViewPagerAdapter(position, context);

        CustomViewPager pagerModelo = (CustomViewPager) v.findViewById(R.id.pager);
        // Swiping is turned off so the deck's own swipe gesture is not taken by the pager; photos
        // change only through clickedPager.
        pagerModelo.setPagingEnabled(false);
        pagerModelo.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        TextView textViewModelo = (TextView) v.findViewById(R.id.textViewDescription);
        textViewModelo.setText(modelo.getMarca() + " " + modelo.getModelo() + " " + modelo.getAno());


        return v;
    }

    /**
     * A tap on the left half passes CLICK_LEFT to doAction, and one on the right half passes
     * CLICK_RIGHT. A tap within 50 px of the centre also sets edge. Example: on a 1080 px wide
     * screen, half is 540, so x from 490 to 590 sets edge.
     */
    public void clickedPager(CardContainer mCardContainer, float x, float y, Point screenSize) {
        mViewPager = (CustomViewPager) mCardContainer.getCard().findViewById(R.id.pager);
        mViewPagerAdapter = (CustomViewPagerAdapter) mViewPager.getAdapter();

        double margin = 50;
        double half = (float) screenSize.x / 2;
        double halfPlusMargin = half + margin;
        double halfMinusMargin = half - margin;
        boolean edge = false;

        if(x >= halfMinusMargin && x <= halfPlusMargin) {
            edge = true;
        }

        if (x <= half) {
            mViewPagerAdapter.doAction(mViewPager, mViewPagerAdapter.CLICK_LEFT, edge);
        } else {
            mViewPagerAdapter.doAction(mViewPager, mViewPagerAdapter.CLICK_RIGHT, edge);
        }
    }

    public void clickedProfile(CardContainer mCardContainer) {
        Intent intent = new Intent(context, ProfileActivity.class);
        // The card's id is used as the index into the car list, and the owner's id is sent as an
        // int extra named ID.
        intent.putExtra("ID", CarList.getInstance().getModelos().get((int) mCardContainer.getId()).getIdusuario().intValue());
        context.startActivity(intent);
    }
}
