/*
 * Offers four plan choices for a car listing and passes the chosen one, along with the car
 * details, on to PublishFragment. onCreateView copies eight car fields from its arguments into
 * fields, enables overscroll on the scroll view and attaches a listener to each of the four
 * frames. The listeners call LoadPublishFragment with 6, 12, 18 or 24. That method rebuilds a
 * Bundle with the value under "SIZE" plus the same eight strings, then replaces container_main
 * with PublishFragment and adds the change to the back stack.
 */
package cl.melnevex.acelera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class PlanFragment extends Fragment {

    ScrollView scrollView;
    // Bundle ---
    String CarType;
    String CarBrand;
    String CarModel;
    String CarYear;
    String CarKms;
    String CarPrice;
    String CarRegion;
    String CarDesc;

    FrameLayout plan1;
    FrameLayout plan2;
    FrameLayout plan3;
    FrameLayout plan4;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_plan, container, false);

        // The fragment must be created with arguments set; if getArguments() returns null, the
        // first getString call throws.
        Bundle bundle = this.getArguments();
        CarType = bundle.getString("CAR_TYPE");
        CarBrand  = bundle.getString("CAR_BRAND");
        CarModel  = bundle.getString("CAR_MODEL");
        CarYear = bundle.getString("CAR_YEAR");
        CarKms  = bundle.getString("CAR_KMS");
        CarPrice = bundle.getString("CAR_PRICE");
        CarRegion = bundle.getString("CAR_REGION");
        CarDesc = bundle.getString("CAR_DESC");

        scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        // Each frame maps to one plan size: Frame1 to 6, Frame2 to 12, Frame3 to 18, Frame4 to 24.
        plan1 = (FrameLayout)view.findViewById(R.id.Frame1);
        plan1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadPublishFragment(6);
            }
        });

        plan2 = (FrameLayout)view.findViewById(R.id.Frame2);
        plan2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadPublishFragment(12);
            }
        });

        plan3 = (FrameLayout)view.findViewById(R.id.Frame3);
        plan3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadPublishFragment(18);
            }
        });

        plan4 = (FrameLayout)view.findViewById(R.id.Frame4);
        plan4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadPublishFragment(24);
            }
        });




        return view;
    }

    /**
     * For example, tapping Frame3 passes size 18, stored under "SIZE"; the eight car strings go
     * out under the same keys they were read from, so PublishFragment receives them unchanged.
     */
    private void LoadPublishFragment(int size){

        Bundle args = new Bundle();
        args.putInt("SIZE", size);

        args.putString("CAR_TYPE", CarType);
        args.putString("CAR_BRAND", CarBrand);
        args.putString("CAR_MODEL", CarModel);
        args.putString("CAR_YEAR", CarYear);
        args.putString("CAR_KMS", CarKms);
        args.putString("CAR_PRICE", CarPrice);
        args.putString("CAR_REGION", CarRegion);
        args.putString("CAR_DESC", CarDesc);

        Fragment targetFragment = new PublishFragment();
        targetFragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack
        transaction.addToBackStack(null);
        // Both the back stack entry and the replace are recorded before commit, so the order of
        // these two calls does not change the result.
        transaction.replace(R.id.container_main, targetFragment);

        // Commit the transaction
        transaction.commit();
    }


}
