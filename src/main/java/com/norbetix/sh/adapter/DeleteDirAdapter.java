package com.norbetix.sh.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The names of the folders that the delete dialog asks about, one per row.
 */
public class DeleteDirAdapter extends ArrayAdapter<String> {
    public DeleteDirAdapter(Context context, List<String> list) {
        super(context, android.R.layout.simple_list_item_1, list);
    }
}
