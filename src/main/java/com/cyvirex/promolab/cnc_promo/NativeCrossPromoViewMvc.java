/*
 * Inflates a cross-promotion card layout, picks one locally stored promo item at random, weighted
 * by its priority, and fills the card's views from it. The constructor binds the child views first
 * and then selects and populates, because populating writes into those bound fields. The chosen
 * item is kept in currentDisplayedItem, which the action button's click listener reads at click
 * time. A click logs a Firebase Analytics event tagged with network status, then opens the store
 * or shows an internet-activation dialog.
 */
package com.cyvirex.promolab.cnc_promo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvirex.promolab.KPCrossConstants;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.KPPromoItem;
import com.cyvirex.promolab.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NativeCrossPromoViewMvc {
    private final View view;

    private ImageView iconView;
    private TextView titleView;
    private TextView detailsView;
    private RatingBar ratingView;
    private TextView downloadsView;
    private ImageView bannerView;
    private Button actionView;
    private KPPromoItem currentDisplayedItem;

    public NativeCrossPromoViewMvc(LayoutInflater inflater){
        // Inflated with no parent and attachToRoot false, so the caller must add getRootView() to
        // its own hierarchy.
        view = inflater.inflate(R.layout.custom_native_ad, null, false);

        // initView must come before fetchAndLoadAd, since populateAd writes into the view fields
        // it assigns.
        initView();
        fetchAndLoadAd();
    }

    public View getRootView(){
        return view;
    }

    private void fetchAndLoadAd(){
        try {
            //fetch
            List<KPPromoItem> kpPromoItems = KPCrossUtils.getLocalPromoList(getContext());

            // Reset first so an empty list or a failed fetch leaves no item, and the click
            // listener then does nothing.
            currentDisplayedItem = null;
            if(kpPromoItems.size() > 0) {


                // each item appears as many times as its priority, weighting the random pick
                List<KPPromoItem> prioritizedList = new ArrayList<>();

                // Example: priorities 3 for A and 1 for B give [A, A, A, B], so A is picked 3
                // times in 4.
                for(int index = 0; index < kpPromoItems.size(); index++){

                    int priority = KPCrossUtils.getPriority(kpPromoItems.get(index).getItemvalue());
                    for(int j = 0; j < priority; j++){
                        prioritizedList.add(kpPromoItems.get(index));
                    }

                }

                // If the priorities add up to zero, the list is empty and nextInt(0) throws; the
                // outer catch absorbs it, so no item is shown.
                currentDisplayedItem = prioritizedList.get(new Random().nextInt(prioritizedList.size()));
            }
            if(currentDisplayedItem != null) {
                populateAd(currentDisplayedItem);
            }
        }catch (Exception ex){

        }
    }

    private void initView(){
        iconView = getRootView().findViewById(R.id.item_icon);
        titleView = getRootView().findViewById(R.id.item_title);
        detailsView = getRootView().findViewById(R.id.item_details);
        ratingView = getRootView().findViewById(R.id.item_rating);
        downloadsView = getRootView().findViewById(R.id.item_downloads);
        bannerView = getRootView().findViewById(R.id.item_banner);
        actionView = getRootView().findViewById(R.id.item_action_btn);
    }

    private Context getContext(){
        return getRootView().getContext();
    }


    private View.OnClickListener getActionListener() {
        return new View.OnClickListener() {


            @Override
            public void onClick(View view) {



                if(currentDisplayedItem != null) {

                    Bundle bundle = new Bundle();
                    bundle.putString(KPCrossConstants.KEY_USER_CLICKED_FOR, currentDisplayedItem.getItemvalue());
                    // The click event is logged in both branches with its network status, and a
                    // logging failure never stops the store launch or the dialog.
                    if (KPCrossUtils.isNetworkPresent(getContext())) {
                        try{
                            bundle.putString(KPCrossConstants.KEY_USER_CLICKED_STATUS, KPCrossConstants.HAS_INTERNET);
                            FirebaseAnalytics.getInstance(getContext()).logEvent(KPCrossConstants.KEY_USER_CLICKED_RECORD, bundle);
                        }catch(Exception e){

                        }
                        KPCrossUtils.takeUserToTheStore(getContext(),currentDisplayedItem.getItemvalue());
                    } else {
                        try{
                            bundle.putString(KPCrossConstants.KEY_USER_CLICKED_STATUS, KPCrossConstants.NO_INTERNET);
                            FirebaseAnalytics.getInstance(getContext()).logEvent(KPCrossConstants.KEY_USER_CLICKED_RECORD, bundle);
                        }catch(Exception e){

                        }
                        if (getContext() != null) {

                            KPCrossUtils.showAskForInternetActivationDialog(getContext(), currentDisplayedItem, null);
                        }
                    }
                }

            }
        };
    }

    /**
     * Each field is set inside its own try block, so one bad value leaves the rest of the card
     * still filled.
     */
    private void populateAd(KPPromoItem item){
        if(item == null){
            return;
        }

        try {
            if (item.getImglink().length() > 0) {
                Picasso.get().load(KPCrossUtils.getDrawableFor(item.getImglink())).into(iconView);
            }

        }catch(Exception ex){
            try{
                iconView.setImageResource(R.mipmap.ic_cp_launcher);
            }catch (Exception e){}
        }

        try {
            // The big image value is parsed as a drawable resource id; if that fails, the banner
            // falls back to the icon image, scaled CENTER_INSIDE.
            bannerView.setImageResource(Integer.parseInt(item.getBigImglink()));
        }catch(Exception e){
            try {
                if (item.getImglink().length() > 0) {
                    bannerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    Picasso.get().load(KPCrossUtils.getDrawableFor(item.getImglink())).into(bannerView);
                }

            }catch(Exception ex){
                bannerView.setImageResource(R.mipmap.ic_cp_launcher);
            }
        }

        try{
            titleView.setText(item.getTitledialog());
        }catch(Exception e){}

        try{
            detailsView.setText(item.getDesc_text());
            // TextView marquee scrolling only runs while the view is selected, if the layout
            // enables it.
            detailsView.setSelected(true);
        }catch(Exception e){
        }

        try {
            ratingView.setRating(KPCrossUtils.getRatingFor(item.getItemvalue()));
        }catch(Exception e){
        }

        try {
            downloadsView.setText(item.getDownload_text());
        }catch(Exception e){
        }


        // The listener is attached last and reads currentDisplayedItem when clicked, not when it
        // is created.
        actionView.setOnClickListener(getActionListener());

    }

}
