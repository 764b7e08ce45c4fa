package com.pelrotia.adapters;

import android.content.Context;

import com.pelrotia.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Rows of Crate_Balances: name, phone text, area and the crate details.
 */
public class CrateBalanceAdapter extends RowAdapter {

    public CrateBalanceAdapter(Context mContext, List<JSONObject> mData){
        super(mContext, mData, R.layout.crate_balance_item,
                new String[]{"accountname", "mob1", "area", "details"},
                new int[]{R.id.name, R.id.mobile, R.id.area, R.id.details});
    }
}
