package com.pelrotia.adapters;

import android.content.Context;

import com.pelrotia.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Rows of Ledger: one entry each, date, type, debit, credit and balance.
 */
public class LedgerDetailAdapter extends RowAdapter {

    public LedgerDetailAdapter(Context mContext, List<JSONObject> mData){
        super(mContext, mData, R.layout.ledger_item,
                new String[]{"dt", "ty", "dr", "cr", "bal"},
                new int[]{R.id.dt, R.id.ty, R.id.dr, R.id.cr, R.id.bal});
    }
}
