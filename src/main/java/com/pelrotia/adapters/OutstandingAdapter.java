package com.pelrotia.adapters;

import android.content.Context;

import com.pelrotia.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Rows of Outstanding: name, phone text, area and the amount due.
 */
public class OutstandingAdapter extends RowAdapter {

    public OutstandingAdapter(Context mContext, List<JSONObject> mData){
        super(mContext, mData, R.layout.outstanding_item,
                new String[]{"accountname", "mob1", "area", "amt"},
                new int[]{R.id.name, R.id.mobile, R.id.area, R.id.amt});
    }
}
