/*
 * Builds a horizontal strip of promo items inside a LinearLayout holder and handles clicks on it.
 * The public loadOfflineCrossList overloads fill in defaults (item layout, INVISIBLE for the empty
 * case, the list from KPCrossUtils.getPubGPromoAllList, span 1, no listeners). Each of them ends
 * in onLoadOfflineCrossList, which inflates the strip, attaches a KPCrossCustomLayoutManager and a
 * KPCrossHItemAdapter, and logs impressions and clicks to FirebaseAnalytics. A click opens the
 * store when a network is present and otherwise asks the user to turn on internet. The completion
 * listener hears true once the strip is added, and false on an empty list or any failure.
 */
package com.cyvirex.promolab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class KPCrossViewController {
    private static final String TAG = KPCrossViewController.class.getName();
    private Handler handler;
    private boolean showAsAd = true;
    private Context mCurrentContext = null;
    /**
     * Set only by setMoreAppsHolder and read by showPromoMoreAppsHolder; null until then.
     */
    private View mMoreAppsHolder = null;
    private AdFailedToShowListener mAdFailedToShowListener;

    public KPCrossViewController(Context context) {
        mCurrentContext = context;
        // The no-argument Handler binds to the creating thread's Looper, so the controller has to
        // be built on a thread that has one, such as the UI thread.
        handler = new Handler();
        // Overrides the field's initial true: the ad label stays hidden until
        // setCrossPromoAsAd(true) is called.
        showAsAd = false;
    }

    private void onLoadOfflineCrossList(final View view, final int layoutId, final int emptyVisibility,
                                        final List<KPPromoItem> promoItemList,
                                        final KPRequestCompletionListener<Boolean> completionListener,
                                        final int spanCount, final KPRequestCompletionListener<Boolean> clickListener) {
        try {
            if (promoItemList.size() > 0) {
                if (view != null) {
                    try {
                        // A holder that is not a LinearLayout fails this cast and is only logged.
                        // The addView cast below then fails too, so the outer catch reports false.
                        view.setVisibility(View.VISIBLE);
                        ((LinearLayout) view).removeAllViews();
                    } catch (Exception ignored) {
                        Log.v(TAG, "More apps holder problem 1");
                    }
                }
                // Inflated without a parent, so the root's XML layout params are not applied; the
                // params built below are used when it is added.
                RelativeLayout moreAppsElementView = (RelativeLayout) LayoutInflater.from(mCurrentContext).inflate(R.layout.horizontal_scroll_layout, null);
                final RecyclerView lvParent = moreAppsElementView.findViewById(R.id.moreappsholder);
                lvParent.setHasFixedSize(true);
                // Horizontal grid, so spanCount is the number of rows; with 2, items fill two rows
                // and scroll sideways.
                lvParent.setLayoutManager(new KPCrossCustomLayoutManager(mCurrentContext, spanCount, LinearLayoutManager.HORIZONTAL, false));
                if (showAsAd) {
                    try {
                        // The label opens a dialog with the attribution strings; a layout lacking
                        // the label throws, and that is ignored here.
                        moreAppsElementView.findViewById(R.id.cross_ad_label).setVisibility(View.VISIBLE);
                        moreAppsElementView.findViewById(R.id.cross_ad_label).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog infoDialog = new AlertDialog.Builder(mCurrentContext).create();
                                infoDialog.setTitle(mCurrentContext.getString(R.string.ad_attribution_1));
                                infoDialog.setMessage(mCurrentContext.getString(R.string.ad_attribution_2));
                                infoDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                infoDialog.show();
                            }
                        });
                    } catch (Exception ignored) {
                    }

                } else {
                    moreAppsElementView.findViewById(R.id.cross_ad_label).setVisibility(View.INVISIBLE);
                }
                // A null holder makes the addView below throw, which sends the call to the outer
                // catch.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 81);
                ((LinearLayout) view).addView(moreAppsElementView, param);
                // The adapter keeps this same list. The click listener is set after setAdapter,
                // but view holders read it only when clicked, so it still applies.
                final KPCrossHItemAdapter recyclerAdapter = new KPCrossHItemAdapter(promoItemList, mCurrentContext, layoutId);
                lvParent.setAdapter(recyclerAdapter);
                recyclerAdapter.setOnItemClickListener(new KPCrossHItemAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View itemView, int position) {
                        // Ignores positions past the end of the list.
                        if (promoItemList.size() > position) {
                            // The click listener hears true for each such click, before logging
                            // and whether or not a network is present.
                            if (clickListener != null)
                                clickListener.requestComplete(true);

                            KPPromoItem currentItem = promoItemList.get(position);
                            Bundle bundleClicker = new Bundle();
                            bundleClicker.putString(KPCrossConstants.KEY_USER_CLICKED_FOR, currentItem.getItemvalue());
                            // Network is checked at click time, not load time, so the same item
                            // can go either way.
                            if (KPCrossUtils.isNetworkPresent(mCurrentContext)) {
                                try {
                                    bundleClicker.putString(KPCrossConstants.KEY_USER_CLICKED_STATUS, KPCrossConstants.HAS_INTERNET);
                                    FirebaseAnalytics.getInstance(mCurrentContext).logEvent(KPCrossConstants.KEY_USER_CLICKED_RECORD, bundleClicker);
                                } catch (Exception ignored) {
                                }
                                KPCrossUtils.takeUserToTheStore(mCurrentContext, currentItem.getItemvalue());
                            } else {
                                try {
                                    bundleClicker.putString(KPCrossConstants.KEY_USER_CLICKED_STATUS, KPCrossConstants.NO_INTERNET);
                                    FirebaseAnalytics.getInstance(mCurrentContext).logEvent(KPCrossConstants.KEY_USER_CLICKED_RECORD, bundleClicker);
                                } catch (Exception ignored) {
                                }
                                if (mCurrentContext != null) {
                                    // Offline, the item is handed to the dialog instead of opening
                                    // the store.
                                    KPCrossUtils.showAskForInternetActivationDialog(mCurrentContext, currentItem, null);
                                }
                            }
                        }
                    }
                });
                try {
                    // One impression event per load, chosen by the network state when the strip is
                    // built.
                    if (KPCrossUtils.isNetworkPresent(mCurrentContext)) {
                        FirebaseAnalytics.getInstance(mCurrentContext).logEvent(KPCrossConstants.KEY_ONLINE_IMPRESSION, new Bundle());
                    } else {
                        FirebaseAnalytics.getInstance(mCurrentContext).logEvent(KPCrossConstants.KEY_OFFLINE_IMPRESSION, new Bundle());
                    }
                } catch (Exception ignored) {
                }

                // Reached only after the strip is in the holder and the adapter is set.
                if (completionListener != null) {
                    completionListener.requestComplete(true);
                }
            } else {
                try {
                    // Logged as a click record with NO_APP status even though nothing was clicked,
                    // so empty loads show up in the same event.
                    Bundle bundleClicker = new Bundle();
                    bundleClicker.putString(KPCrossConstants.KEY_USER_CLICKED_STATUS, KPCrossConstants.NO_APP);
                    FirebaseAnalytics.getInstance(mCurrentContext).logEvent(KPCrossConstants.KEY_USER_CLICKED_RECORD, bundleClicker);
                } catch (Exception ignored) {
                }
                // The holder is only given emptyVisibility when offline; online with no items
                // it keeps its current visibility.
                if (!KPCrossUtils.isNetworkPresent(mCurrentContext)) {
                    if (view != null) {
                        view.setVisibility(emptyVisibility);
                    }
                }
                if (completionListener != null) {
                    completionListener.requestComplete(false);
                }
            }
        } catch (Exception e) {
            // Any exception in the build, such as a null holder or list, lands here and reports
            // false.
            if (completionListener != null) {
                completionListener.requestComplete(false);
            }
            e.printStackTrace();
            Log.v(TAG, "More apps holder problem 2");
        }
    }

    public AdFailedToShowListener getAdFailedToShowListener() {
        return mAdFailedToShowListener;
    }

    /**
     * Defaults chain down: INVISIBLE when empty, the smallpromo_itemlayout item layout, no
     * listener, then the list from getPubGPromoAllList and one row.
     */
    public void loadOfflineCrossList(View view) {
        loadOfflineCrossList(view, View.INVISIBLE);
    }

    public void loadOfflineCrossList(View view, int emptyVisibility) {
        loadOfflineCrossList(view, R.layout.smallpromo_itemlayout, emptyVisibility);
    }

    public void loadOfflineCrossList(View view, int layoutId, int emptyVisibility) {
        loadOfflineCrossList(view, layoutId, emptyVisibility, null);
    }

    public void loadOfflineCrossList(View view, int layoutId, int emptyVisibility, KPRequestCompletionListener<Boolean> completionListener) {
        // getPubGPromoAllList is called anew on every load.
        loadOfflineCrossList(view, layoutId, emptyVisibility, KPCrossUtils.getPubGPromoAllList(mCurrentContext), completionListener, 1);
    }

    public void loadOfflineCrossList(View view, int layoutId, int emptyVisibility, KPRequestCompletionListener<Boolean> completionListener, int spanCount) {
        loadOfflineCrossList(view, layoutId, emptyVisibility, KPCrossUtils.getPubGPromoAllList(mCurrentContext), completionListener, spanCount);
    }

    public void loadOfflineCrossList(View view, int layoutId, int emptyVisibility, KPRequestCompletionListener<Boolean> completionListener, KPRequestCompletionListener<Boolean> clickListener) {
        loadOfflineCrossList(view, layoutId, emptyVisibility, KPCrossUtils.getPubGPromoAllList(mCurrentContext), completionListener, 1, clickListener);
    }

    public void loadOfflineCrossList(View view, int layoutId, int emptyVisibility, List<KPPromoItem> promoItemList, KPRequestCompletionListener<Boolean> completionListener, int spanCount) {
        loadOfflineCrossList(view, layoutId, emptyVisibility, promoItemList, completionListener, spanCount, null);
    }

    public void loadOfflineCrossList(View view, int layoutId, int emptyVisibility, List<KPPromoItem> promoItemList, KPRequestCompletionListener<Boolean> completionListener, int spanCount, KPRequestCompletionListener<Boolean> clickListener) {
        onLoadOfflineCrossList(view, layoutId, emptyVisibility, promoItemList, completionListener, spanCount, clickListener);
    }

    public void setAdFailedToShowListener(AdFailedToShowListener adFailedToShowListener) {
        mAdFailedToShowListener = adFailedToShowListener;
    }

    public void setCrossPromoAsAd(boolean value) {
        showAsAd = value;
    }

    /**
     * Checked here because the load casts the holder to LinearLayout; when a view is rejected, the
     * earlier holder is kept.
     */
    public void setMoreAppsHolder(View moreAppsHolder) throws Exception {
        if (moreAppsHolder instanceof LinearLayout)
            mMoreAppsHolder = moreAppsHolder;
        else {
            throw new Exception("View is not a linear layout");
        }
    }

    /**
     * Same build as the load path, but with the list from getLocalPromoList and no listeners.
     */
    public void showLocalCrossAd(View view) {
        onLoadOfflineCrossList(view, R.layout.smallpromo_itemlayout, View.INVISIBLE, KPCrossUtils.getLocalPromoList(mCurrentContext), null, 1, null);
    }

    /**
     * Before setMoreAppsHolder the holder is null: with items the build fails in the outer catch,
     * and when the list is empty nothing is changed.
     */
    public void showPromoMoreAppsHolder() {
        loadOfflineCrossList(mMoreAppsHolder, View.INVISIBLE);
    }

    public interface AdFailedToShowListener {
        void onFailedToLoadAd();
    }
}
