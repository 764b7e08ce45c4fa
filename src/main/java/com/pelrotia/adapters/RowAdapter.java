package com.pelrotia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds one JSON object per row of the given layout: the text of keys[i] goes into the view
 * views[i]. The list and detail screens' adapters differ only in these three.
 */
public class RowAdapter extends RecyclerView.Adapter<RowAdapter.MyViewHolder> {

    Context mContext;
    private List<JSONObject> mData;
    private int layout;
    private String[] keys;
    private int[] views;

    RowAdapter(Context mContext, List<JSONObject> mData, int layout, String[] keys, int[] views){
        this.mContext = mContext;
        this.mData = mData;
        this.layout = layout;
        this.keys = keys;
        this.views = views;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(layout, parent, false);
        return new RowAdapter.MyViewHolder(view, views);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final JSONObject row = mData.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(row);
            }
        });
        try {
            for (int i = 0; i < keys.length; i++) {
                String text = row.getString(keys[i]);
                // "mob1" shows the phone text as the screens' filter matches it: mob1, then " - "
                // and mob2 when mob2 is not empty.
                if (keys[i].equals("mob1") && !row.getString("mob2").equals("")){
                    text = text + " - " + row.getString("mob2");
                }
                holder.views[i].setText(text);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A row's tap. The screens whose rows open a detail screen hand it on to their ShowLedger.
     */
    void onRowClick(JSONObject row) {
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Shows the given list in place of the current one, as filter and closeSearch hand it.
     */
    public void updateList(List<JSONObject> list){
        mData = list;
        notifyDataSetChanged();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder{

        TextView[] views;

        public MyViewHolder(View itemView, int[] ids){
            super(itemView);

            views = new TextView[ids.length];
            for (int i = 0; i < ids.length; i++) {
                views[i] = itemView.findViewById(ids[i]);
            }
        }
    }
}
