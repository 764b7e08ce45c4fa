package com.pelrotia.adapters;

import android.content.Context;
import com.pelrotia.CrateLedgerList;
import com.pelrotia.Ledger_List;
import com.pelrotia.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Rows of Ledger_List and CrateLedgerList: name, phone text and area. Tapping a row opens that
 * account's ledger through the ShowLedger of the screen that made the adapter.
 */
public class LedgerAdapter extends RowAdapter {

    public LedgerAdapter(Context mContext, List<JSONObject> mData){
        super(mContext, mData, R.layout.ledger_list_item,
                new String[]{"accountname", "mob1", "area"},
                new int[]{R.id.name, R.id.mobile, R.id.area});
    }

    @Override
    void onRowClick(JSONObject account) {
        if (mContext instanceof Ledger_List) {
            ((Ledger_List) mContext).ShowLedger(account);
        } else if (mContext instanceof CrateLedgerList) {
            ((CrateLedgerList) mContext).ShowLedger(account);
        }
    }
}
