/*
 * Shows each product as one line of text and reports taps to the listener given to the
 * constructor. bindData builds each row's text: it converts the price from micro-units, formats it
 * with the currency code and fills the price_details string. The yearly product gets a savings
 * suffix and is then replaced by a "1 Year" price line. The monthly product gets a trial note when
 * Utilities allows it. If the yearly product's display price cannot be parsed as a number, the raw
 * string is written to Firebase Realtime Database under the device id.
 */
package com.draranor.audio_video_manager.customDialog;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.inAppPurchase.BillingUtils;
import com.draranor.audio_video_manager.inAppPurchase.ProductInfo;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {
    private Context context;

    public ProductListAdapter(Context context, ProductItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public interface ProductItemClickListener {
        void onProductItemClicked(ProductInfo productInfo);

    }

    private List<ProductInfo> productList;
    private ProductItemClickListener listener;

    @Override
    public int getItemCount() {
        // With no list set yet, the adapter reports zero rows instead of failing.
        return (productList != null) ? productList.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.bindData(productList.get(position));
        // The click looks the product up again using the position captured at bind time.
        holder.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onProductItemClicked(productList.get(position));
                }
            }
        });

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_item, parent, false);
        return new ViewHolder(listItem);
    }

    public void setFiles(List<ProductInfo> productList) {
        this.productList = productList;
        // The list must be non-null, because its size is logged before the refresh.
        Log.d("BILLING_MANAGER", "Adapter size: " + productList.size());
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private TextView productInfoTxtView;

        private ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            productInfoTxtView = view.findViewById(R.id.product_info);

        }

        private void bindData(ProductInfo productInfo) {
            String savings = "";
            if (productInfo.getProductId().equals(BillingUtils.yearly_skuId)) {
                savings = getContext().getString(R.string.savings);
            }
            // Converts micro-units to currency units; for example, 4990000 becomes 4.99.
            double rawPrice = productInfo.getPriceAmountMicros() / 1000000.0;
            String price = getModifiedPriceString(rawPrice, productInfo.getCurrency());
            String productTitle = getProductName(productInfo.getMetaData(), price, savings);
            if (productInfo.getProductId().equals(BillingUtils.monthly_skuId)) {
                if (Utilities.canShowTrialOption(context)) {
                    String tenDays = getContext().getString(R.string.start_3_days_trial);
                    // The trial note goes on its own line, in parentheses, after the title and
                    // price.
                    productTitle = productTitle+"\n("+tenDays+")";
                }
            }
            if (productInfo.getProductId().equals(BillingUtils.yearly_skuId)){
                price = String.format(Locale.US,"1 Year %s",
                        getModifiedPriceString(rawPrice,
                                productInfo.getCurrency()));
                try {
                    // Example: a display price of "$59.99" parses to 59.99, and one twelfth of it
                    // is formatted as "5.00".
                    double m = getPriceFromString(productInfo.getPrice())/12;
                    String newPrice = String.format(Locale.US,"%.2f",m);
                    String hint = String.format(Locale.US,"12 Months %s/MO",
                            getModifiedPriceString(productInfo.getPrice(),
                                    newPrice)
                    );
                } catch (Exception e) {
                    // Parse failures, such as a price string with no digits, are not shown to the
                    // user; the raw price string is reported instead.
                    uploadErrorPriceString(
                            view.getContext(),
                            productInfo.getPrice()
                    );
                }
                // For the yearly product the whole row text becomes the "1 Year" price line, so
                // the product name and savings text built above are not shown.
                productTitle = price;

            }
            productInfoTxtView.setText(productTitle);

        }

        private Context getContext() {
            return view.getContext();
        }

        private String getModifiedPriceString(double price, String currency) {
            // Formats with the default locale, so the decimal separator can differ from the
            // Locale.US strings above; for example, "USD" and 4.99 give "USD 4.99".
            return String.format("%s %.2f", currency, price);
        }
        private String getModifiedPriceString(String stringToModify, String modifiedString) {
            // The greedy pattern spans from the first digit to the last, so "$59.99" with "5.00"
            // becomes "$5.00" and any currency text around the number is kept.
            return stringToModify.replaceAll("[0-9].*[0-9]", modifiedString);
        }

        private double getPriceFromString(String string) {
            // Uses the same greedy digit span: "US$1,199.00" yields "1,199.00", the commas are
            // then dropped and 1199.0 is returned. Without a match the whole string is parsed, and
            // parseDouble throws.
            Pattern pattern = Pattern.compile("[0-9].*[0-9]");
            Matcher matcher = pattern.matcher(string);
            if (matcher.find()) {
                string = matcher.group(0);
            }

           return Double.parseDouble(string.replaceAll(",", ""));
        }

        private String getProductName(String title, String price, String savings) {
            return getContext().getResources().getString(R.string.price_details, title, price + savings);
        }

        private void setListener(View.OnClickListener listener) {
            view.setOnClickListener(listener);
        }
    }

    private void uploadErrorPriceString( Context context, String price) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference();
        // Stored at android/price_issue/<device id>, so a later failure on the same device
        // overwrites the earlier value.
        myRef.child("android/price_issue/").child(Utilities.getDeviceId(context)).setValue(price);
    }

}
