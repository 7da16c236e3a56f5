/*
 * Binds the client folders to a RecyclerView whose rows show a name or, in edit mode, an editable
 * name box. The list passed in is held by reference and changed in place: setListR refills it,
 * typing writes the new name into that row's bean, and drag moves reported through onItemMove swap
 * its entries. Row taps go to the Callback given to setmCallback, while the edit and delete
 * buttons call the GuestView. listEdit runs parallel to the list and flags the rows in edit mode.
 */
package com.norbetix.sh.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norbetix.sh.R;
import com.norbetix.sh.mView.GuestView;
import com.norbetix.sh.model.ClientType;
import com.norbetix.sh.others.OnlineReportListCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientAdapter extends RecyclerView.Adapter implements OnlineReportListCallback.ItemTouchMoveListener {

    private List<ClientType.DataBean> mList;
    /**
     * Per-position edit flags shared with the caller; a position past the end of this list is
     * shown in view mode.
     */
    private List<Boolean> listEdit;
    private GuestView mView;
    /**
     * Must be set before any row is tapped, since the row click calls it without a null check.
     */
    private Callback mCallback;

    public ClientAdapter(List<ClientType.DataBean> list, GuestView view, List<Boolean> listEdit) {
        this.mList = list;
        this.mView = view;
        this.listEdit = listEdit;
    }

    public void setmCallback(Callback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Copying first keeps setListR(getListR()) working; otherwise clearing mList would also empty
     * the source. The RecyclerView is not notified here, so the caller must notify it.
     */
    public void setListR(List<ClientType.DataBean> list) {
        List<ClientType.DataBean> l = new ArrayList<>(list);
        mList.clear();
        mList.addAll(l);
    }

    /**
     * Returns the live list, so the caller sees typed names and the order left by drags.
     */
    public List<ClientType.DataBean> getListR() {
        return mList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_client_type, parent, false);
        return new ClientAdapter.ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ClientAdapter.ItemHolder itemHolder = (ClientAdapter.ItemHolder) holder;
        final ClientType.DataBean bean = mList.get(position);
        itemHolder.name.setText(bean.getName());

        // The old watcher is removed before setText. Otherwise, filling a recycled row would fire
        // the previous bean's watcher and overwrite that bean's name with this one's.
        itemHolder.nameEdit.removeTextChangedListener(itemHolder.watcher);
        itemHolder.nameEdit.setText(bean.getName());
        itemHolder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits go straight into the bean, so getListR reflects them without a separate
                // save step.
                bean.setName(s.toString());
            }
        };
        itemHolder.nameEdit.addTextChangedListener(itemHolder.watcher);

        // Edit flags are kept by position, so after a drag they stay with the position rather than
        // the bean.
        if (position < listEdit.size() && listEdit.get(position)) {
            itemHolder.name.setVisibility(View.GONE);
            itemHolder.nameEdit.setVisibility(View.VISIBLE);
        } else {
            itemHolder.name.setVisibility(View.VISIBLE);
            itemHolder.nameEdit.setVisibility(View.GONE);
        }

        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not the one bound here, so it stays correct
                // after moves.
                mCallback.onClick(v, itemHolder.getAdapterPosition());
            }
        });
        itemHolder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.editClient(itemHolder.getAdapterPosition());
            }
        });
        itemHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is passed as a string by concatenating it with the empty string.
                mView.deleteClient("" + bean.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Collections.swap exchanges only the two given positions, and notifyItemMoved animates
        // that move; returning true reports that the move was done.
        Collections.swap(mList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        TextView name;
        EditText nameEdit;
        TextView edit;
        TextView delete;
        /**
         * The watcher last attached to nameEdit, kept so the next bind can detach it.
         */
        TextWatcher watcher;

        ItemHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            nameEdit = v.findViewById(R.id.nameEdit);
            edit = v.findViewById(R.id.edit);
            delete = v.findViewById(R.id.delete);
        }
    }

    public interface Callback {
        void onClick(View v, int position);
    }
}
