package com.pelrotia.adapters;

import android.content.Context;
import com.pelrotia.BillsList;
import com.pelrotia.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Rows of BillsList: name, mobile and period. Tapping a row opens that bill through BillsList's
 * ShowLedger.
 */
public class BillsListAdapter extends RowAdapter {

    public BillsListAdapter(Context mContext, List<JSONObject> mData){
        super(mContext, mData, R.layout.bills_list_item,
                new String[]{"name", "mobile", "Period"},
                new int[]{R.id.name, R.id.mobile, R.id.period});
    }

    @Override
    void onRowClick(JSONObject bill) {
        ((BillsList) mContext).ShowLedger(bill);
    }
}
