package com.norbetix.sh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norbetix.sh.R;

import java.util.List;

public class NumNameAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mList;

    public NumNameAdapter(Context context, List<String> list) {
        this.mContext = context;
        this.mList = list;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_num, parent, false);
        }
        TextView num = convertView.findViewById(R.id.num);
        num.setText(mList.get(position));
        return convertView;
    }
}
