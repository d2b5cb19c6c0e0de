/*
 * Shows saved outputs in six tabs, one per tool, each holding an output list fragment, and relays
 * search, sort, order, delete, share and action-mode calls to the fragment of whichever tab the
 * pager is showing. The pager is built only after the permission callback. It then opens on the
 * tab for the processor type passed in the intent or, when there are no extras, the type stored as
 * recent. Search term, sort option and order are kept in fields so that selecting another tab
 * replays them on that tab's fragment after a short delay. For non-subscribed users a banner or
 * cross-promo ad is loaded into the ad holder after a delay, and on resume it is swapped for
 * cross-promo if ads have been disabled.
 */
package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.OrderBy;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.adapter.ViewPagerAdapter;
import com.draranor.audio_video_manager.fragment.OutputListFragment;
import com.draranor.audio_video_manager.module.SearchManagerModule;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.KpAdActivityMonitor;
import com.cyvirex.promolab.MRCrossBannerController;

public class OutputsActivity extends SearchManagerModule implements OutputListFragment.ActionModeListener {
    private String searchTerm;
    private String sortIn;
    private OrderBy orderBy;
    private String order;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private Fragment currentFragment;
    private static String FOCUS_SELECTOR = "focusSelector";
    private Handler mHandler;
    private KPBannerController mKpBannerController;
    private Toolbar toolbar;

    @Override
    public void onBackPressed() {
        MetaData.MAIN_PAGE_ENTRY_COUNTER = 5;
        super.onBackPressed();
    }

    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());


        // One tab a tool, in the order getSelectedTab numbers them.
        for (int title : new int[]{R.string.audio_cutter, R.string.audio_converter, R.string.audio_merger,
                R.string.video_to_audio, R.string.video_converter, R.string.video_cutter}) {
            adapter.addFragment(getResources().getString(title));
        }

        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side alive, so a page near the current one is not torn
        // down when switching.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    @Override
    public void showList(SearchManagerModule.ListType listType) {

    }

    @Override
    public void deleteRows(SparseBooleanArray sparseBooleanArray) {
        // The fragment is looked up again on each call, so the action reaches the tab shown now
        // and not one seen earlier.
        updateCurrentFragment();
        if (currentFragment != null) {
            ((OutputListFragment) currentFragment).deleteRows(sparseBooleanArray);
        }
    }

    @Override
    public void shareFiles(SparseBooleanArray sparseBooleanArray) {
        updateCurrentFragment();
        if (currentFragment != null) {
            ((OutputListFragment) currentFragment).shareFiles(sparseBooleanArray);
        }
    }

    @Override
    public void setNullToActionMode() {
        updateCurrentFragment();
        if (currentFragment != null) {
            ((OutputListFragment) currentFragment).setNullToActionMode();
        }
    }

    @Override
    public void reload(String term, OrderBy orderBy, String orderOption) {
        // Any exception is swallowed here. So a call made before the pager exists, when the lookup
        // fails, does nothing.
        try {
            updateCurrentFragment();
            if (currentFragment != null) {
                ((OutputListFragment) currentFragment).reload(term, this.orderBy, orderOption);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void sortIn(String sortOption) {
        try {
            // The option is stored before it is forwarded, so the tab listener can replay it on
            // the next tab selected.
            sortIn = sortOption;
            updateCurrentFragment();
            if (currentFragment != null) {
                ((OutputListFragment) currentFragment).sortIn(sortOption);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void updateOrder(OrderBy orderBy) {
        try {
            // Kept in a field for the same replay on tab change.
            this.orderBy = orderBy;
            updateCurrentFragment();
            if (currentFragment != null) {
                ((OutputListFragment) currentFragment).orderBy(orderBy);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void performSearch(String searchTerm) {
        try {
            // Stored so that a later tab switch searches the newly shown list with the same term.
            this.searchTerm = searchTerm;
            updateCurrentFragment();
            if (currentFragment != null) {
                ((OutputListFragment) currentFragment).performSearch(searchTerm);
            }
        } catch (Exception e) {

        }
    }

    public Fragment getCurrentFragment() {
        // The tag is built from the pager's view id and the current position, for example position
        // 2 gives "android:switcher:<viewpager id>:2". findFragmentByTag returns null when no
        // fragment with that tag has been added yet.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + viewPager.getCurrentItem());
    }

    private Fragment getFragment(String path, int fragmentId) {
        // The folder and id travel as fragment arguments under FOLDER_NAME and FRAGMENT_ID, so
        // they are kept when the system recreates the fragment.
        Bundle args = new Bundle();
        args.putString("FOLDER_NAME", path);
        args.putInt("FRAGMENT_ID", fragmentId);

        Fragment fragment = new OutputListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public Fragment getFragment(int position) {
        // The adapter is null until setupViewPager has run after permission is granted.
        if (adapter == null) {
            return null;
        }
        return adapter.getItem(position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outputs);
        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getResources().getString(R.string.outputs));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The navigation icon goes through onBackPressed, so it also sets the shared counter
        // before leaving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The pager and tabs are built only once permission is granted (see permissionGranted), so
        // viewPager is null until then.
        checkPermission();
        // User.type is static, so a subscribed user gets no ad loader at all and no banner
        // controller.
        if (!isSubscribedUser())
            initAdLoader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    private void resetSortInOption() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void permissionGranted() {
        // The app's folders are created before the tabs that list outputs are built.
        Utils.makeAllDirs();
        setupOutputs();
    }

    @Override
    public void permissionNotGranted() {
        // If permission is refused, the screen closes instead of showing empty tabs.
        onBackPressed();
    }

    private void setupOutputs() {
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // The handler is created here, so mHandler exists only after setup, and dismissActionMode
        // relies on that.
        mHandler = new Handler();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The replay runs only if a search, sort or order was set. The 500 ms delay lets
                // the pager settle on the new page first, since reload finds its fragment by the
                // pager's current item. Note that sortIn is passed as the order option.
                if (searchTerm != null || sortIn != null || orderBy != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reload(searchTerm, orderBy, sortIn);
                        }
                    }, 500);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The tab's position is passed on because the action mode to close belongs to the
                // page being left, not to the one now shown.
                dismissActionMode(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The tab listener is attached before the adapter is set and the focus is moved, so the
        // initial focus also goes through it.
        setupViewPager(viewPager);
        setFocusOnSpecificTab();
    }

    private void dismissActionMode(final int tabPosition) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment fragment = getLastFragment(tabPosition);
                    if (fragment != null) {
                        ((OutputListFragment) fragment).dismissActionMode();
                    }
                } catch (Exception e) {

                }
            }
        }, 500);
    }

    public Fragment getLastFragment(int currentItemIndex) {
        try {
            return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + currentItemIndex);
        } catch (Exception e) {
            // If the lookup throws, it falls back to the page currently shown.
            return getCurrentFragment();
        }
    }

    private void setFocusOnSpecificTab() {
        viewPager.setCurrentItem(getSelectedTab());
    }

    /**
     * Maps the processor type to its tab index from 0 to 5. A null or unreadable extra falls back
     * to AUDIO_CUTTER, index 0.
     */
    private int getSelectedTab() {
        ProcessorsFactory.ProcessorType recentTab = ProcessorsFactory.ProcessorType.AUDIO_CUTTER;
        try {
            if (getIntent().getExtras() != null) {
                // Whenever there are any extras, the stored recent type is not read, even if
                // FOCUSED_TAB is absent. In that case get returns null and the check below picks
                // AUDIO_CUTTER. A value of the wrong type throws here, is caught, and AUDIO_CUTTER
                // is kept.
                recentTab = (ProcessorsFactory.ProcessorType) getIntent().getExtras().get("FOCUSED_TAB");
            } else {
                recentTab = SharedPref.getRecentProcessorType(this);

            }
        } catch (Exception e) {

        }
        if (recentTab == null) {
            recentTab = ProcessorsFactory.ProcessorType.AUDIO_CUTTER;
        }
        // The indices follow the tab order in setupViewPager; for example VIDEO_TO_AUDIO gives 3,
        // the fourth tab.
        switch (recentTab) {
            case AUDIO_CUTTER:
                return 0;
            case AUDIO_CONVERTER:
                return 1;
            case AUDIO_MERGER:
                return 2;
            case VIDEO_TO_AUDIO:
                return 3;
            case VIDEO_CONVERTER:
                return 4;
            case VIDEO_CUTTER:
                return 5;

        }
        return 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A controller exists only if showKPBannerAd ran, so subscribers and cross-promo-only
        // sessions skip this.
        if(mKpBannerController != null)
            mKpBannerController.onBannerDestroy();
    }

    private void initAdLoader() {
        // The runnable runs after MetaData.BANNER_AD_CALL_DELAY on the handler of the creating
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen left before the delay loads no banner.
                if (isDestroyed()) return;
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);
                boolean adDisableForSuspiciousAct= KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(OutputsActivity.this);

                // A banner is requested only when there is a network, ads are not disabled, and
                // cross promotion is not allowed. Being offline or having ads disabled always
                // falls to cross promotion.
                if (KPUtils.isNetworkPresent(OutputsActivity.this) && !adDisableForSuspiciousAct) {
                    if(KPCrossUtils.canShowCrossPromo(OutputsActivity.this))
                    {
                        showKPCrossPromoAd();
                    }else
                    {

                        showKPBannerAd();
                    }
                } else {
                    showKPCrossPromoAd();
                }
            }
        }, MetaData.BANNER_AD_CALL_DELAY);
    }

    private void showKPBannerAd() {
        try {

            // Both banner ids come from Utilities, with true for the AdMob id and false for the
            // FAN ones. If building throws, the field stays unset and the pause, resume and
            // destroy hooks skip it.
            mKpBannerController = new KPBannerController.Builder(this).setAdmobBannerId(Utilities.getBannerId(this, true)).setFanBannerId(Utilities.getBannerId(this, false)).setFanNativeBannerId(Utilities.getNativeBannerId(this, false)).setAdPriorityPolicy(Utilities.getAdPriority(this)).setBannerHolder(findViewById(R.id.ad_holder)).build();
            mKpBannerController.requestBannerAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showKPCrossPromoAd() {
        // A new controller is made on each call and is not stored, so no lifecycle hook here
        // reaches it.
        MRCrossBannerController mMRCrossBannerController = new MRCrossBannerController(this);
        mMRCrossBannerController.loadMRBannerController(findViewById(R.id.ad_holder));
    }

    private void updateCurrentFragment() {
        currentFragment = getCurrentFragment();
    }

    private boolean isSubscribedUser() {
        return User.type == User.Type.SUBSCRIBED;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mKpBannerController != null)
            mKpBannerController.onBannerPause();
    }

    private void showInterstitialAd() {
        if (!KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(this))
            FullScreenAd.getInstance(this).showFullScreenAd(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if(mKpBannerController != null)
            mKpBannerController.onBannerResume();
        removeBannerOnAdDisable();
    }

    public void removeBannerOnAdDisable() {

        boolean adDisableForSuspiciousAct = KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(this);

        try {
            // This runs on every resume. Once ads are disabled for a non-subscriber, the banner is
            // destroyed, the holder is emptied and cross promotion is loaded again. A holder that
            // is not a LinearLayout throws, and the exception is swallowed.
            if (!isSubscribedUser() && adDisableForSuspiciousAct) {
                if(mKpBannerController != null)
                    mKpBannerController.onBannerDestroy();
                ((LinearLayout)findViewById(R.id.ad_holder)).removeAllViews();
                showKPCrossPromoAd();
            }
        } catch (Exception e) {

        }
    }
}
