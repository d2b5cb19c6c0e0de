package com.cyvirex.promolab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Adapter that binds promo items into item views inflated from layout_id. Each view lookup and
 * each bind step is wrapped in its own try, so a layout missing a view still shows the rest.
 */
class KPCrossHItemAdapter extends RecyclerView.Adapter<KPCrossHItemAdapter.ViewHolder> {

    // The items to display in your RecyclerView
    private List<KPPromoItem> mItemList;
    private Context mContext;
    private int layout_id;
    /**
     * Each adapter's own listener, which gets the clicks of its view holders.
     */
    private OnItemClickListener listener;

    public KPCrossHItemAdapter(List<KPPromoItem> itemList, Context context, int item_layout_id) {
        this.mItemList = itemList;
        this.mContext = context;
        this.layout_id = item_layout_id;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        //Get the current item
        KPPromoItem currentItem = mItemList.get(position);
        //Populating the values
        try{
            // A null title throws inside the try and is ignored, so the view keeps the text from
            // the layout or from a recycled item.
            if (currentItem.getTitledialog().length() > 0)
                holder.appName.setText(currentItem.getTitledialog());
        } catch (Exception ignored) {

        }
        try{
            if (currentItem.getDownload_text().length() > 0)
                holder.downloadText.setText(currentItem.getDownload_text());
        } catch (Exception ignored) {

        }
        // The progress bar, where the layout has one, is hidden on every path.
        try{
            //If there is no imageLink Or currentItem is null then that is the cause of failure
            if (currentItem.getImglink().length() > 0) {
                //Load the icon for the image link
                Picasso.get().load(KPCrossUtils.getDrawableFor(currentItem.getImglink())).into(holder.appIcon);
                //Removing progressbar end call back
                if(holder.progressBar != null)
                    holder.progressBar.setVisibility(View.INVISIBLE);
            } else {
                //Removing progressbar as no currentItem is present
                if(holder.progressBar != null)
                    holder.progressBar.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            //Removing progressbar end call back
            if(holder.progressBar != null)
                holder.progressBar.setVisibility(View.INVISIBLE);
            //Just in case put a default currentItem
            holder.appIcon.setImageResource(R.mipmap.ic_cp_launcher);
        }
        try{
            // The rating comes from the item's itemvalue, not from a stored rating field.
            holder.ratingBar.setRating(KPCrossUtils.getRatingFor(currentItem.getItemvalue()));
        } catch (Exception ignored) {

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View crossListView = LayoutInflater.from(parent.getContext())
                .inflate(layout_id, parent, false);
        return new ViewHolder(crossListView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;

    }

    /**
     * Receives the clicked row's root view and its layout position.
     */
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView appName;
        TextView downloadText;
        ProgressBar progressBar;
        ImageView appIcon;
        RatingBar ratingBar;

        public ViewHolder(final View itemView) {
            super(itemView);
            // One listener is attached to each child view, so a click on name, text, icon, bar or
            // rating all report the same row.
            View.OnClickListener itemClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(itemView, getLayoutPosition());
                }
            };
            try {
                appName = itemView.findViewById(R.id.app_name);
                appName.setOnClickListener(itemClickListener);
            } catch (Exception ignored) {
            }
            try {
                downloadText = itemView.findViewById(R.id.download);
                downloadText.setOnClickListener(itemClickListener);
            } catch (Exception ignored) {
            }
            try {
                progressBar = itemView.findViewById(R.id.progress_bar);
                progressBar.setOnClickListener(itemClickListener);
            } catch (Exception ignored) {
            }
            try {
                appIcon = itemView.findViewById(R.id.app_icon);
                appIcon.setOnClickListener(itemClickListener);
            } catch (Exception ignored) {
            }
            try {
                ratingBar = itemView.findViewById(R.id.ratingBar);
                ratingBar.setOnClickListener(itemClickListener);
            } catch (Exception ignored) {
            }
        }
    }
}
