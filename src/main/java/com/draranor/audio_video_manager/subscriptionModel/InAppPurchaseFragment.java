/*
 * Shows the purchase screen: a product list, skip and trial buttons, a cancel-info link, and a
 * retry button for failed loads. The host context must implement Listener, which receives skip,
 * trial and product-click events. onCreateView wires the views, then showProductList sets up the
 * RecyclerView and adapter with any products passed to setData and starts a BillingHandler query.
 * Its result is posted through the handler: either the retry button appears, or the adapter is
 * filled, the info group is shown and the trial button may appear. In both cases the loading panel
 * is hidden.
 */
package com.draranor.audio_video_manager.subscriptionModel;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.customDialog.ProductListAdapter;
import com.draranor.audio_video_manager.inAppPurchase.BillingHandler;
import com.draranor.audio_video_manager.inAppPurchase.BillingProvider;
import com.draranor.audio_video_manager.inAppPurchase.ProductInfo;
import com.draranor.audio_video_manager.inAppPurchase.ProductQueryResponse;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchaseFragment extends Fragment implements View.OnClickListener{

    private List<ProductInfo> products = new ArrayList<>();
    private Group infoGroup;
    private ImageButton skipBtn;
    private Button trialBtn;
    private Listener listener;
    private int screen_type;
    private RecyclerView mRecyclerView;
    private ProductListAdapter adapter;
    private TextView howToCancel;
    private LinearLayout loadingPanel;
    private Handler handler;
    private Button retryBtn;


    public InAppPurchaseFragment() {
    }

    private void setAdapter() {
        adapter = new ProductListAdapter(
                    getContext(),
                    new ProductListAdapter.ProductItemClickListener() {
            @Override
            public void onProductItemClicked(ProductInfo productInfo) {
                listener.onProductItemClicked(productInfo);
            }
        });
        mRecyclerView.setAdapter(adapter);
        // Shows the products from setData first; the query result replaces them.
        adapter.setFiles(products);
        queryProduct();
    }

    private void setRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager;

        mLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        setAdapter();
    }

    private void showProductList() {
            mRecyclerView.setVisibility(View.VISIBLE);
            loadingPanel.setVisibility(View.VISIBLE);
            setRecyclerView();
    }

    private void showTrialBtn() {
        trialBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.skip_btn) {
            listener.onSkipBtnPressed();
        } else if (id == R.id.trial_btn) {
            listener.onStartTrialBtnClicked();
        }
    }

    public interface Listener {
        void onSkipBtnPressed();
        void onStartTrialBtnClicked();
        void onProductItemClicked(ProductInfo productInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("INAPP_PURCHASE", "onCreateView: called");
        View view = inflater.inflate(R.layout.in_app_purchase_layout, container, false);
        // Casts the inflated view's context and throws ClassCastException if it is not a Listener.
        listener = (Listener) view.getContext();
        skipBtn = view.findViewById(R.id.skip_btn);
        trialBtn = view.findViewById(R.id.trial_btn);
        skipBtn.setOnClickListener(this);
        trialBtn.setOnClickListener(this);

        loadingPanel = view.findViewById(R.id.loadingPanel);

        retryBtn = view.findViewById(R.id.retry_btn);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry hides itself and shows loading until the next query result arrives.
                retryBtn.setVisibility(View.GONE);
                loadingPanel.setVisibility(View.VISIBLE);
                queryProduct();
            }
        });

        infoGroup = view.findViewById(R.id.subinfoGroup);

        howToCancel = view.findViewById(R.id.how_to_cancel);
        howToCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.showGeneralDialog(
                        getContext(),
                        getResources().getString(R.string.cancel_subscription_title),
                        getResources().getString(R.string.cancel_info),
                        false,
                        null
                );
            }
        });

        // Created before showProductList starts the query, so the callback has a handler to post
        // to. It is bound to the thread running onCreateView, the main thread.
        handler = new Handler();
        mRecyclerView = view.findViewById(R.id.product_list);
        // getArguments() is null when no arguments were set, and this line then throws.
        screen_type = getArguments().getInt("SCREEN_TYPE");

        showProductList();


        return view;
    }

    public void queryProduct(){
        BillingHandler.getInstance(getActivity()).loadProducts(new BillingProvider.ProductQueryListener() {
            @Override
            public void onQueryFinished(List<ProductInfo> productList, ProductQueryResponse response) {
                // Posting moves the view updates onto the handler's thread, whatever thread the
                // billing callback runs on.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty product list is handled like a lost connection: retry is shown
                        // and the subscription info is hidden.
                        if(response==ProductQueryResponse.NO_INTERNET_CONNECTION
                                || productList.size()==0){
                            retryBtn.setVisibility(View.VISIBLE);
                            infoGroup.setVisibility(View.GONE);
                        }else{
                            infoGroup.setVisibility(View.VISIBLE);
                            adapter.setFiles(productList);
                            // This only ever shows the trial button, never hides it.
                            if (Utilities.canShowTrialOption(getContext())) showTrialBtn();
                        }
                        loadingPanel.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
    /**
     * Null is ignored and the current list kept. setAdapter reads products once, so data passed
     * after onCreateView is not shown.
     */
    public void setData(List<ProductInfo> products) {
        if(products!=null) {
            this.products = products;
        }

    }

}
