package com.cyvirex.promolab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * {@link MRCrossBannerController} controls the banner ad. It shows a custom promo banner.
 */

public class MRCrossBannerController implements View.OnClickListener {

    private KPPromoItem currentDisplayedItem;
    private Context context;

    public MRCrossBannerController(Context context){
        this.context = context;
    }
    /**
     * The holder must be a LinearLayout. Its children are cleared first, so repeated loads never
     * stack banners.
     */
    private void populateBanner(View bannerHolder, KPPromoItem promoItem) {
        bannerHolder.setVisibility(View.VISIBLE);
        LinearLayout holder = (LinearLayout) bannerHolder;
        holder.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each child lookup and listener is wrapped on its own, so a layout missing one view still
        // shows the rest. A missing view is left null, and any later use of it is caught.
        View v = inflater.inflate(R.layout.custom_banner, null);
        try {
            // The label has its own dialog in onClick; every other view opens the store for the
            // current item.
            v.findViewById(R.id.cross_ad_label).setOnClickListener(this);
        } catch (Exception e) {
        }
        //try to handle this as a common click
        try {
            v.setOnClickListener(this);
        } catch (Exception e) {
        }

        ImageView iconView;
        try {
            iconView = v.findViewById(R.id.app_icon);
            iconView.setOnClickListener(this);
        } catch (Exception e) {
            iconView = null;
        }
        TextView appName;
        try {
            appName = v.findViewById(R.id.app_name);
            appName.setOnClickListener(this);
        } catch (Exception e) {
            appName = null;
        }

        TextView description;
        try {
            description = v.findViewById(R.id.app_description);
            description.setOnClickListener(this);
        } catch (Exception e) {
            description = null;
        }
        RatingBar rating;
        try {
            rating = v.findViewById(R.id.ratingBar);
            rating.setOnClickListener(this);
        } catch (Exception e) {
            rating = null;
        }

        TextView download;
        try {
            download = v.findViewById(R.id.downloads);
            download.setOnClickListener(this);
        } catch (Exception e) {
            download = null;
        }

        try {
            Button installBtn = v.findViewById(R.id.install_btn);
            installBtn.setOnClickListener(this);
        }catch (Exception e){}

        //now set value, try catch to prevent string lacking
        try {
            // The condition checks currentDisplayedItem but the text comes from promoItem. The
            // only caller passes the same object for both.
            if (currentDisplayedItem != null && currentDisplayedItem.getTitledialog().length() > 0) {
                appName.setText(promoItem.getTitledialog());
            }
        } catch (Exception e) {
        }
        try {
            if (currentDisplayedItem != null &&
                    currentDisplayedItem.getDesc_text().length() > 0) {
                description.setText(promoItem.getDesc_text());
                description.setSelected(true);
            }
        }catch (Exception e){}

        try {
            //set rating
            if (currentDisplayedItem != null &&
                    currentDisplayedItem.getItemvalue().length() > 0) {
                rating.setRating(KPCrossUtils.getRatingFor(promoItem.getItemvalue()));
            }
        }catch (Exception e){}
        try {
            //set download
            if (currentDisplayedItem != null &&
                    currentDisplayedItem.getDownload_text().length() > 0) {
                download.setText(promoItem.getDownload_text());
            }
        }catch (Exception e){}

        // If the image load throws, the bundled launcher icon is shown instead.
        try {
            //set icon
            if (promoItem.getImglink().length() > 0) {
                Picasso.get().load(KPCrossUtils.getDrawableFor(promoItem.getImglink())).into(iconView);
            }
        }catch (Exception e){
            iconView.setImageResource(R.mipmap.ic_cp_launcher);
        }

        //now add the view
        holder.addView(v);
    }


    private void updateBannerHolder(View v) {
        //change some styling banner attribute from center component
        v.setBackgroundColor(Color.WHITE);
        v.setPadding(0,0,0,0);

    }

    /**
     * Any failure leaves the holder untouched and the banner hidden, since currentDisplayedItem
     * stays null.
     */
    public void loadMRBannerController(View holder) {
        try {


            List<KPPromoItem> kpPromoItems = KPCrossUtils.getLocalPromoList(context);
            //if found > 0 then process;
            currentDisplayedItem = null;
            // Weighted pick: an item with priority 3 appears three times in the list, so with
            // priorities 3 and 1 the first item is chosen 3 times in 4. If every priority is 0 or
            // less, the list is empty, nextInt throws, and the outer catch leaves no banner shown.
            if (kpPromoItems.size() > 0) {
                List<KPPromoItem> newListToConsider = new ArrayList<>();
                for (int i = 0; i < kpPromoItems.size(); i++) {
                    int priority = KPCrossUtils.getPriority(kpPromoItems.get(i).getItemvalue());
                    //given the priority of this app add this app repeatedly or equal to priority
                    //into the new list and select a random
                    while (priority-- > 0) {
                        newListToConsider.add(kpPromoItems.get(i));
                    }
                }

                //now select a random app from the higher priority app
                currentDisplayedItem = newListToConsider
                        .get(new Random().nextInt(newListToConsider.size()));
            }


            //set up the promo banner if exists
            if (currentDisplayedItem != null) {
                //change some styling banner attribute from center component
                updateBannerHolder(holder);
                //now populate the custom banner when not null
                populateBanner(holder, currentDisplayedItem);
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void onClick(View v) {
        //for cross ad label click
        // The attribution label shows a dialog and returns, so it never logs a click or opens the
        // store.
        if (v.getId() == R.id.cross_ad_label) {
            final Context context = v.getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
            builder.setTitle(context.getString(R.string.ad_attribution_1));
            builder.setMessage(context.getString(R.string.ad_attribution_2));
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }
            );
            AlertDialog alert = builder.create();
            alert.show();
            return;
            //for other area click, which is considered common click for all area
        } else {
            if (currentDisplayedItem != null) {
                Bundle bundle = new Bundle();
                bundle.putString(KPCrossConstants.KEY_USER_CLICKED_FOR, currentDisplayedItem.getItemvalue());
                // The click is logged in both branches, tagged by connectivity. A failure in
                // analytics does not block the store or dialog action.
                if (KPCrossUtils.isNetworkPresent(context)) {
                    try {
                        bundle.putString(KPCrossConstants.KEY_USER_CLICKED_STATUS, KPCrossConstants.HAS_INTERNET);
                        FirebaseAnalytics.getInstance(context).logEvent(KPCrossConstants.KEY_USER_CLICKED_RECORD, bundle);
                    } catch (Exception e) {
                    }
                    KPCrossUtils.takeUserToTheStore(context, currentDisplayedItem.getItemvalue());
                } else {
                    try {
                        bundle.putString(KPCrossConstants.KEY_USER_CLICKED_STATUS, KPCrossConstants.NO_INTERNET);
                        FirebaseAnalytics.getInstance(context).logEvent(KPCrossConstants.KEY_USER_CLICKED_RECORD, bundle);
                    } catch (Exception e) {
                    }

                    //tell the user that no internet, and click to download
                    if (context != null) {
                        KPCrossUtils
                                .showAskForInternetActivationDialog(context, currentDisplayedItem, null);
                    }
                }
            }
        }

    }
}
