/*
 * Shows the billing products in a scrolling list inside a dialog and passes the tapped product to
 * the host activity. onAttach keeps the host as the click receiver. onCreateDialog inflates the
 * layout, wires the retry button and builds the list, which first shows any list given to setData
 * and then starts a product query through BillingHandler. The query result is posted to a Handler
 * and either fills the adapter or shows the retry button, and the loading panel is hidden in both
 * cases. A tap forwards the product to the host and dismisses the dialog.
 */
package com.draranor.audio_video_manager.customDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.inAppPurchase.BillingHandler;
import com.draranor.audio_video_manager.inAppPurchase.BillingProvider;
import com.draranor.audio_video_manager.inAppPurchase.ProductInfo;
import com.draranor.audio_video_manager.inAppPurchase.ProductQueryResponse;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchaseProductListDialog extends DialogFragment {
    private RecyclerView mRecyclerView;
    private ProductListAdapter adapter;
    /**
     * Starts as an empty list, so the first setFiles call during adapter setup has data even when
     * setData was never called.
     */
    private List<ProductInfo> products = new ArrayList<>();
    private Context context;
    private ProductListAdapter.ProductItemClickListener productItemClickListener;
    private Handler handler;
    private LinearLayout loadingPanel;
    private Button retryBtn;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            // The host must implement ProductItemClickListener; if the cast fails, the exception
            // is printed and the field stays null.
            productItemClickListener = (ProductListAdapter.ProductItemClickListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.inAppDialog);

    }

    private void setAdapter() {
        adapter = new ProductListAdapter(context, new ProductListAdapter.ProductItemClickListener() {
            @Override
            public void onProductItemClicked(ProductInfo productInfo) {
                productItemClickListener.onProductItemClicked(productInfo);
                getDialog().dismiss();
            }
        });
        mRecyclerView.setAdapter(adapter);
        // Shows the list given to setData, or an empty list, while the query on the next line is
        // still running.
        adapter.setFiles(products);
        queryProduct();

    }

    private void setRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        setAdapter();

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.inapp_purchase_custom_dialog, null, false);
        // Created on the thread that runs onCreateDialog, which is the main thread, so the billing
        // callback's UI changes are posted back to it.
        handler = new Handler();
        loadingPanel = view.findViewById(R.id.loadingPanel);
        retryBtn = view.findViewById(R.id.retry_btn);

        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides itself and shows the loading panel again before it repeats the same
                // query.
                retryBtn.setVisibility(View.GONE);
                loadingPanel.setVisibility(View.VISIBLE);
                queryProduct();
            }
        });
        // This must be assigned before setRecyclerView. handler, loadingPanel and retryBtn must
        // also exist by then, because setRecyclerView leads straight into queryProduct, whose
        // callback uses them.
        mRecyclerView = view.findViewById(R.id.product_list);
        setRecyclerView();
        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    public void queryProduct() {
        BillingHandler.getInstance(getActivity())
                .loadProducts(new BillingProvider.ProductQueryListener() {
                    @Override
                    public void onQueryFinished(List<ProductInfo> productList, ProductQueryResponse response) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A missing connection or an empty result shows the retry button
                                // and leaves the list as it was; any other response with products
                                // replaces the adapter contents.
                                if (response == ProductQueryResponse.NO_INTERNET_CONNECTION || productList.size() == 0) {
                                    retryBtn.setVisibility(View.VISIBLE);

                                } else {
                                    adapter.setFiles(productList);

                                }
                                loadingPanel.setVisibility(View.GONE);
                            }
                        });

                    }
                });
    }


    public void setData(List<ProductInfo> products) {
        // A null list is ignored and the previous one is kept; only a list set before the dialog
        // is created gets shown by setAdapter.
        if (products != null)
            this.products = products;
    }
}
