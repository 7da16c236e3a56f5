/*
 * ListView adapter for the message examples: each row shows one message with edit and delete
 * buttons that call back into the PhoneView. Rows are recycled through convertView. The list is
 * held by reference, so the PhoneView can change it and then notify the adapter.
 */
package com.norbetix.sh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norbetix.sh.R;
import com.norbetix.sh.mView.PhoneView;
import com.norbetix.sh.model.MsExample;

import java.util.List;

public class MsAdapter extends BaseAdapter {

    private Context mContext;
    private List<MsExample.DataBean> mList;
    private PhoneView mView;

    public MsAdapter(Context context, List<MsExample.DataBean> list, PhoneView view) {
        this.mContext = context;
        this.mList = list;
        this.mView = view;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_ms, parent, false);
        }
        // The row view is captured so that editMs receives the exact row that was tapped, together
        // with its position.
        final View row = convertView;
        TextView message = convertView.findViewById(R.id.message);
        TextView edit = convertView.findViewById(R.id.edit);
        TextView delete = convertView.findViewById(R.id.delete);
        message.setText(mList.get(position).getMessage());
        // Listeners are replaced on every bind, so a recycled row reports the position it now
        // shows. That position is fixed at bind time, so the adapter must be notified after the
        // list changes.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.editMs(position, row);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.deleteMs(position);
            }
        });
        return convertView;
    }
}
