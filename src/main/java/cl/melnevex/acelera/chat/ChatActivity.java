/*
 * Hosts two chat tabs in a ViewPager, using the user id, car id and nick from the launch intent.
 * Each tab's fragment gets those values as arguments only when a car id was given; otherwise the
 * fragments keep their own defaults. The TabLayout and the pager each listen to the other, so
 * tapping a tab or swiping keeps both on the same page. Going back finishes this screen and starts
 * MainActivity.
 */
package cl.melnevex.acelera.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;

import cl.melnevex.acelera.MainActivity;
import cl.melnevex.acelera.R;
import cl.melnevex.acelera.models.BuyerList;
import cl.melnevex.acelera.models.Interested;

public class ChatActivity extends AppCompatActivity{
    private static String TAG = "ChatActivity";
    Context context;
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    ChatBuyersFragment chatBuyersFragment;
    BuyerList buyers = new BuyerList();
    BuyerList sellers = new BuyerList();
    Interested[] interested;
    int idauto;
    int idusuario;
    String nick;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        context = this;
/*      Intent extras*/
        // The chat button starts this screen with no extras at all.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // -1 marks a missing id, and the pager adapter below treats an idauto of -1 as no car to
        // pass on.
        idusuario = extras.getInt("idusuario",-1);
        idauto = extras.getInt("idauto",-1);
        nick= extras.getString("nick","");

/*      Barra superior*/
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);


        chatBuyersFragment = new ChatBuyersFragment();

        setSupportActionBar(toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { }});

/*      View pager contenedor*/
        Log.w(TAG,"onCreate");
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container_chats);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Both listeners are needed: the first moves the tab indicator when the pager is swiped,
        // and the second moves the pager when a tab is tapped.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // After the default back handling, MainActivity is started again as a new screen.
        super.onBackPressed();
        this.finish();
        Intent in = new Intent(this, MainActivity.class);
        startActivity(in);
    }

    /**
     * FragmentPagerAdapter calls getItem only when the page's fragment is not already held by the
     * fragment manager, so the arguments set here apply when a fragment is first created.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    ChatBuyersFragment cbf = new ChatBuyersFragment();
                    // ChatBuyersFragment reads these three keys (ID_USER, ID_CAR, NICK) in
                    // onCreateView; without a car id no arguments are set, and it keeps -1 and an
                    // empty nick.
                    if(idauto!=-1){
                        Bundle bundle1 = new Bundle();
                        bundle1.putInt("ID_USER",idusuario);
                        bundle1.putInt("ID_CAR",idauto);
                        bundle1.putString("NICK",nick);
                        cbf.setArguments(bundle1);
                    }
                    return cbf;
                case 1:
                    ChatSellersFragment csf = new ChatSellersFragment();
                    if(idauto!=-1) {
                        Bundle bundle2 = new Bundle();
                        bundle2.putInt("ID_USER", idusuario);
                        bundle2.putInt("ID_CAR", idauto);
                        bundle2.putString("NICK",nick);
                        csf.setArguments(bundle2);
                    }
                    return csf;
                default:
                // Only positions 0 and 1 are requested, because getCount returns 2.
                return null;
            }

        }
        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Reports any HorizontalScrollView as scrollable, so a horizontal drag that starts over one
     * goes to that view instead of turning the page.
     */
    private class myViewPager extends ViewPager {
        public myViewPager(@NonNull Context context) {
            super(context);
        }
            @Override
            protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
                if (v instanceof HorizontalScrollView) {
                    return true;
                }
                return super.canScroll(v, checkV, dx, x, y);
            }


    }
}
