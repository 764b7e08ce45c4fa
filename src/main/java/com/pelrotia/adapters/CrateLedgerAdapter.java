package com.pelrotia.adapters;

import android.content.Context;

import com.pelrotia.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Rows of CrateLedger: one entry each, date, type, marka, crates issued, received and balance.
 */
public class CrateLedgerAdapter extends RowAdapter {

    public CrateLedgerAdapter(Context mContext, List<JSONObject> mData){
        super(mContext, mData, R.layout.crate_ledger_item,
                new String[]{"dt", "ty", "marka", "issue", "rec", "crbal"},
                new int[]{R.id.dt, R.id.ty, R.id.marka, R.id.issue, R.id.rec, R.id.crbal});
    }
}
