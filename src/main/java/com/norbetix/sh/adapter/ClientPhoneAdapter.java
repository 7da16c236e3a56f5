/*
 * ListView adapter showing each client folder's name with a delete button that asks the GuestView
 * to delete that folder by id. Rows are recycled through convertView. The list is held by
 * reference, so changes the caller makes to it appear after notifyDataSetChanged.
 */
package com.norbetix.sh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norbetix.sh.R;
import com.norbetix.sh.mView.GuestView;
import com.norbetix.sh.model.ClientType;

import java.util.List;

public class ClientPhoneAdapter extends BaseAdapter {

    private Context mContext;
    private List<ClientType.DataBean> mList;
    private GuestView mView;

    public ClientPhoneAdapter(Context context, List<ClientType.DataBean> list, GuestView view, List<Boolean> listEdit) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only its text and its listener are replaced below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_client_phone, parent, false);
        }
        final ClientType.DataBean bean = mList.get(position);
        TextView name = convertView.findViewById(R.id.name);
        TextView delete = convertView.findViewById(R.id.delete);
        name.setText(bean.getName());
        // A new listener is set on every bind, so a recycled delete button acts on the bean it now
        // shows.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is passed as a string by concatenating it with the empty string.
                mView.deleteClient("" + bean.getId());
            }
        });
        return convertView;
    }
}
