/*
 * Shows bill line items in a RecyclerView, one JSON object per row, writing its itm, nug, kg,
 * price, per, basic, exp and netamt values into the matching TextViews of bill_item. Position 0 is
 * reported as a header type, but every view type inflates the same layout and is bound by the same
 * code.
 */
package com.pelrotia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrotia.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillDetailAdapter extends RecyclerView.Adapter<BillDetailAdapter.MyViewHolder> {

    /**
     * View types from getItemViewType; onCreateViewHolder inflates bill_item for both.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private Context mContext;
    /**
     * Held by reference, so a caller that changes the list must notify the adapter.
     */
    private List<JSONObject> mData;

    public BillDetailAdapter(Context mContext, List<JSONObject> mData){
        this.mContext = mContext;
        this.mData = mData;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.bill_item, parent, false);
        return new BillDetailAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        // getString throws when a required key is missing; the catch then skips the remaining
        // setText calls, leaving those views with the recycled holder's old text.
        try {
            JSONObject account = mData.get(position);

            holder.item.setText(account.getString("itm"));
            holder.nug.setText(account.getString("nug"));
            holder.kg.setText(account.getString("kg"));
            holder.price.setText(account.getString("price"));
            holder.per.setText(account.getString("per"));
            holder.basic.setText(account.getString("basic"));
            // exp and netamt are optional. When absent, the view is cleared of whatever text the
            // recycled holder already showed.
            holder.exp.setText(account.optString("exp"));
            holder.net.setText(account.optString("netamt"));


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the first row is treated as the header, so an empty list has none.
     */
    private boolean isPositionHeader(int position){
        return position == 0;
    }

    @Override
    public int getItemViewType(int position) {
        if(isPositionHeader(position)){
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder{

        TextView item;
        TextView nug;
        TextView kg;
        TextView price;
        TextView per;
        TextView basic;
        TextView exp;
        TextView net;


        public MyViewHolder(View itemView){
            super(itemView);

            item = itemView.findViewById(R.id.item);
            nug = itemView.findViewById(R.id.nug);
            kg = itemView.findViewById(R.id.kg);
            price = itemView.findViewById(R.id.price);
            per = itemView.findViewById(R.id.per);
            basic = itemView.findViewById(R.id.basic);
            exp = itemView.findViewById(R.id.exp);
            net = itemView.findViewById(R.id.net);

        }
    }
}
