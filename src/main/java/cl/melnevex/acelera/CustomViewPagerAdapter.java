/*
 * Builds one page per media item of a car, loading the image with Glide and showing a play button
 * over videos. doAction turns a tap into either opening the current video in an outside player or
 * moving one page left or right, clamped at both ends. Pages are the inflated pager_item root,
 * which isViewFromObject and destroyItem cast to LinearLayout.
 */
package cl.melnevex.acelera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cl.melnevex.acelera.models.CarList;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Pages are the photos and videos of entry carPosition in the shared CarList models. Every method
 * reads that list live, so it must not change without notifying the adapter.
 */
public class CustomViewPagerAdapter extends PagerAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;
    ImageView imageView;
    int carPosition;
    /**
     * Action codes that doAction expects as its action argument.
     */
    public final int CLICK_LEFT = 0;
    public final int CLICK_RIGHT = 1;

    public CustomViewPagerAdapter(int carPosition, Context context) {
        mContext = context;
        this.carPosition = carPosition;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return CarList.getInstance().getModelos().get(carPosition).getFotos().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity check is enough.
        return view == ((LinearLayout) object);
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

        // Overwritten on every call, so the field holds only the most recently built page's image.
        imageView = itemView.findViewById(R.id.imageView);

        RequestOptions options = new RequestOptions();
        // No animation, full disk caching and no memory cache, with the placeholder shown while
        // loading.
        options.dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder3)
                .skipMemoryCache(true)
                .autoClone();

        Log.w("JR", CarList.getInstance().getModelos().get(carPosition).getFotos().get(position).getUrl());
        GlideApp.with(mContext)
                .load(CarList.getInstance().getModelos().get(carPosition).getFotos().get(position).getUrl())
                .apply(options)
                .into(imageView);

        // Only items whose type is exactly "video" get the play button; other pages keep the
        // layout's default visibility.
        if(CarList.getInstance().getModelos().get(carPosition).getFotos().get(position).getTipo().equals("video")) {
            ImageButton imageButton = itemView.findViewById(R.id.imagePlayButton);
            imageButton.setVisibility(View.VISIBLE);
        }

        // The page must be added to the container before it is returned, as the PagerAdapter
        // contract requires.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

    public void doAction(CustomViewPager viewPager, int action, boolean allowVideo) {
        // With no media items a tap does nothing at all.
        if(CarList.getInstance().getModelos().get(carPosition).getFotos().size() > 0) {
            // On a video page with allowVideo set, the tap plays the video whatever the action;
            // otherwise it only navigates.
            if (CarList.getInstance().getModelos().get(carPosition).getFotos().get(viewPager.getCurrentItem()).getTipo().equals("video") && allowVideo) {
                playVideo(CarList.getInstance().getModelos().get(carPosition).getFotos().get(viewPager.getCurrentItem()).getUrl());

            } else {
                if (action == CLICK_LEFT) {
                    prevSlide(viewPager);
                } else {
                    nextSlide(viewPager);
                }
            }
        }
    }

    private void prevSlide(CustomViewPager viewPager) {
        // Already on the first page (0) the tap is ignored.
        if(viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    private void nextSlide(CustomViewPager viewPager) {
        // With 5 pages, current item 4 is the last, so nothing moves.
        if(viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    private void playVideo(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The data is set again together with the MIME type video/mp4 so that video players are
        // offered for it.
        intent.setDataAndType(Uri.parse(uri), "video/mp4");
        mContext.startActivity(intent);
    }
}
