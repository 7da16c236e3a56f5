package com.norbetix.sh.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The numbers waiting in an import popup, one per row.
 */
public class NumNameAdapter extends ArrayAdapter<String> {
    public NumNameAdapter(Context context, List<String> list) {
        super(context, android.R.layout.simple_list_item_1, list);
    }
}
