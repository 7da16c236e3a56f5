/*
 * Binds client records to RecyclerView rows for search results. Each row shows either a compact
 * line with the search text highlighted or a detail panel with editable prefix, name and suffix.
 * The row's mode comes from the RecBean at the same index in a parallel flag list, and its data
 * comes from the client list at that index. Button taps go to the PhoneView for calling,
 * messaging, state editing and saving; saving copies the edit fields back into the record and
 * passes it to editPhone. Taps on the row body or drag handle go to the callback set through
 * setmCallback.
 */
package com.norbetix.sh.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norbetix.sh.R;
import com.norbetix.sh.mView.PhoneView;
import com.norbetix.sh.model.Client;
import com.norbetix.sh.model.RecBean;
import com.norbetix.sh.others.OnlineReportListCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> implements
        OnlineReportListCallback.ItemTouchMoveListener, View.OnClickListener {
    /**
     * Client records shown, one per row; its size sets the item count.
     */
    private List<Client.DataBean> list = new ArrayList<>();
    /**
     * Per-row flags read by the same index as list; it must be at least as long as list, or
     * binding throws IndexOutOfBoundsException.
     */
    private List<RecBean> listFlag = new ArrayList<>();
    /**
     * Host view that supplies the search text and client type id and carries out every button
     * action.
     */
    private PhoneView mView;
    /**
     * Receives row-body and drag-handle taps; it must be set before those are tapped, since
     * onClick calls it with no null check.
     */
    private GuestAdapter.Callback mCallback;

    public void setmCallback(GuestAdapter.Callback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Stores the caller's list references, so changes the caller makes to them appear after a
     * notify call.
     */
    public SearchAdapter(List<Client.DataBean> list , List<RecBean> listFlag , PhoneView mView) {
        this.list = list;
        this.listFlag = listFlag;
        this.mView = mView;
    }

    public interface Callback {
        void onClick(View view, int position);
    }

    @Override
    public SearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches rows itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search, parent, false);

        return new SearchAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SearchAdapter.ViewHolder itemHolder, int position) {
        // Rows are recycled, so both branches set both visibilities to clear the previous row's
        // layout.
        RecBean bean = listFlag.get(position);
        // The tags carry the bound position, and the three text reads below index the list through
        // them, so here they equal position.
        itemHolder.frontEdit.setTag(position);
        itemHolder.nameEdit.setTag(position);
        itemHolder.backEdit.setTag(position);
        if (bean.isDetail()) {
            itemHolder.detailLin.setVisibility(View.VISIBLE);
            itemHolder.sLin.setVisibility(View.GONE);
        } else {
            itemHolder.detailLin.setVisibility(View.GONE);
            itemHolder.sLin.setVisibility(View.VISIBLE);
        }
        String front = list.get((int) itemHolder.frontEdit.getTag()).getPrefix();
        itemHolder.frontEdit.setText(front);
        String name = list.get((int) itemHolder.nameEdit.getTag()).getName();
        itemHolder.nameEdit.setText(name);
        String back = list.get((int) itemHolder.backEdit.getTag()).getSuffix();
        itemHolder.backEdit.setText(back);
        // Row body and drag handle carry the position so the shared onClick can report which row
        // was tapped.
        itemHolder.parent1.setTag(position);
        itemHolder.drag.setTag(position);
        itemHolder.parent1.setOnClickListener(this);
        itemHolder.drag.setOnClickListener(this);
        // Compact label joins prefix, name and suffix with dashes, e.g. "Mr", "Li", "Jr" gives
        // "Mr-Li-Jr", which createSpann then colours.
        String con = list.get(position).getPrefix() + "-"
                + list.get(position).getName() + "-" + list.get(position).getSuffix();

        itemHolder.littleName.setText(createSpann(con));
        itemHolder.time.setText("" + list.get(position).getNotes());
        itemHolder.state.setText("" + mView.getState(list.get(position).getClient_type_id()));
        itemHolder.state.setText("");
        Client.DataBean dataBean = list.get(position);
        itemHolder.front.setText(dataBean.getPrefix());
        itemHolder.name.setText(dataBean.getName());
        itemHolder.back.setText(dataBean.getSuffix());
        itemHolder.content.setText(dataBean.getNotes());
        itemHolder.phone.setText("*电话号码：" + dataBean.getPhone());
        itemHolder.littlephone.setText(createSpann("*电话号码：" + dataBean.getPhone()));
        // Save sequence: changeDetail(position, 0) on the view, labels shown and edit fields
        // hidden, the edit fields and notes copied into the record, edits cleared, client type id
        // taken from the view, then editPhone sends the record.
        itemHolder.confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.changeDetail(position, 0);
                itemHolder.name.setVisibility(View.VISIBLE);
                itemHolder.front.setVisibility(View.VISIBLE);
                itemHolder.back.setVisibility(View.VISIBLE);
                itemHolder.nameEdit.setVisibility(View.GONE);
                itemHolder.frontEdit.setVisibility(View.GONE);
                itemHolder.backEdit.setVisibility(View.GONE);
                dataBean.setName(itemHolder.nameEdit.getText().toString());
                dataBean.setPrefix(itemHolder.frontEdit.getText().toString());
                dataBean.setSuffix(itemHolder.backEdit.getText().toString());
                dataBean.setNotes(itemHolder.content.getText().toString());
                itemHolder.nameEdit.setText("");
                itemHolder.frontEdit.setText("");
                itemHolder.backEdit.setText("");
                dataBean.setClient_type_id(mView.getClientId());
                mView.editPhone(dataBean);
            }
        });
        // Runs the same save sequence as confirm.
        itemHolder.nextCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.changeDetail(position, 0);
                itemHolder.name.setVisibility(View.VISIBLE);
                itemHolder.front.setVisibility(View.VISIBLE);
                itemHolder.back.setVisibility(View.VISIBLE);
                itemHolder.nameEdit.setVisibility(View.GONE);
                itemHolder.frontEdit.setVisibility(View.GONE);
                itemHolder.backEdit.setVisibility(View.GONE);
                dataBean.setName(itemHolder.nameEdit.getText().toString());
                dataBean.setPrefix(itemHolder.frontEdit.getText().toString());
                dataBean.setSuffix(itemHolder.backEdit.getText().toString());
                dataBean.setNotes(itemHolder.content.getText().toString());
                itemHolder.nameEdit.setText("");
                itemHolder.frontEdit.setText("");
                itemHolder.backEdit.setText("");
                dataBean.setClient_type_id(mView.getClientId());
                mView.editPhone(dataBean);
            }
        });
        // Each listener captures the position from this bind, so it reports the row this holder
        // was last bound to.
        itemHolder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.callPhone(position);
            }
        });

        itemHolder.state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.showPhoneStateEdit(itemHolder.state);
            }
        });

        // Calls setCall on the view first, then runs the same save sequence as confirm.
        itemHolder.finishCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.setCall();
                mView.changeDetail(position, 0);
                itemHolder.name.setVisibility(View.VISIBLE);
                itemHolder.front.setVisibility(View.VISIBLE);
                itemHolder.back.setVisibility(View.VISIBLE);
                itemHolder.nameEdit.setVisibility(View.GONE);
                itemHolder.frontEdit.setVisibility(View.GONE);
                itemHolder.backEdit.setVisibility(View.GONE);
                dataBean.setName(itemHolder.nameEdit.getText().toString());
                dataBean.setPrefix(itemHolder.frontEdit.getText().toString());
                dataBean.setSuffix(itemHolder.backEdit.getText().toString());
                dataBean.setNotes(itemHolder.content.getText().toString());
                itemHolder.nameEdit.setText("");
                itemHolder.frontEdit.setText("");
                itemHolder.backEdit.setText("");
                dataBean.setClient_type_id(mView.getClientId());
                mView.editPhone(dataBean);
            }
        });

        // Passes the row container l along with the position so the view can place the message UI.
        itemHolder.sendMs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.showMs(itemHolder.l, position);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever rows before it are added or removed.
        return position;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View v) {
        // The tag is the bound position set in onBindViewHolder; a view with no Integer tag would
        // fail this cast.
        mCallback.onClick(v, (Integer) v.getTag());
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returns false for every move, reporting that no drag reorder took place.
        return false;
    }

    /**
     * Looks up every child view once per holder; onBindViewHolder refills them for each position.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView drag;
        TextView littleName, time , littlephone;
        LinearLayout parent1 , l;

        LinearLayout sLin, detailLin;
        EditText frontEdit, nameEdit, backEdit;
        TextView front, name ,phone , back;
        EditText content;
        Button call , sendMs;
        ImageView finishCall,nextCall,confirm;
        Button state;
        ViewHolder(View v) {
            super(v);
            l = v.findViewById(R.id.l);
            drag = v.findViewById(R.id.online_report_drag);
            littleName = v.findViewById(R.id.littleName);
            parent1 = v.findViewById(R.id.view_parent_1);
            littlephone = v.findViewById(R.id.littlephone);
            time = v.findViewById(R.id.time);
            sLin = v.findViewById(R.id.samllLin);
            detailLin = v.findViewById(R.id.detailLin);
            front = v.findViewById(R.id.front);
            name = v.findViewById(R.id.name);
            phone = v.findViewById(R.id.phone);
            back = v.findViewById(R.id.back);
            frontEdit = v.findViewById(R.id.frontEdit);
            nameEdit = v.findViewById(R.id.nameEdit);
            backEdit = v.findViewById(R.id.backEdit);
            content = v.findViewById(R.id.content);
            call = v.findViewById(R.id.call);
            sendMs = v.findViewById(R.id.sendMs);
            state = v.findViewById(R.id.state);
            finishCall = v.findViewById(R.id.finishCall);
            nextCall = v.findViewById(R.id.nextCall);
            confirm = v.findViewById(R.id.confirm);
            // Tapping a name part switches the row into edit mode
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    name.setVisibility(View.GONE);
                    front.setVisibility(View.GONE);
                    back.setVisibility(View.GONE);
                    nameEdit.setVisibility(View.VISIBLE);
                    frontEdit.setVisibility(View.VISIBLE);
                    backEdit.setVisibility(View.VISIBLE);
                }
            };
            // Any of the three labels opens editing for all three; the edit fields already hold
            // the values set at bind.
            name.setOnClickListener(listener);
            front.setOnClickListener(listener);
            back.setOnClickListener(listener);
        }
    }


    // Highlights every occurrence of the current search text in blue, the rest in grey
    public SpannableStringBuilder createSpann(String content) {
        // The search text comes from the view at call time, so labels follow the current query on
        // each bind.
        String searchText = mView.getSearchContent();
        // Pattern.quote makes the search text literal, so '.' or '+' match only themselves; limit
        // -1 keeps trailing empty pieces, so a match at the very end is still rebuilt. Example:
        // "Mr-Li-Jr" with search "Li" splits into "Mr-" and "-Jr", rebuilt as grey "Mr-", blue
        // "Li", grey "-Jr".
        String[] pieces = content.split(Pattern.quote(searchText), -1);
        if (pieces.length == 0) {
            return new SpannableStringBuilder(searchText);
        } else {
            // One blue copy of the search text is built here and appended between each pair of
            // pieces.
            SpannableStringBuilder match = new SpannableStringBuilder(searchText);
            ForegroundColorSpan blue = new ForegroundColorSpan(Color.parseColor("#0089FF"));
            match.setSpan(blue, 0, searchText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // Starts with the piece before the first match, which is empty when the content begins
            // with the search text.
            SpannableStringBuilder builder = new SpannableStringBuilder(pieces[0]);
            ForegroundColorSpan grey = new ForegroundColorSpan(Color.parseColor("#929596"));
            builder.setSpan(grey, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // Each loop pass restores one match, then adds the grey text that followed it.
            for (int i = 1; i < pieces.length; i++) {
                builder.append(match);
                SpannableStringBuilder piece = new SpannableStringBuilder(pieces[i]);
                ForegroundColorSpan pieceGrey = new ForegroundColorSpan(Color.parseColor("#929596"));
                piece.setSpan(pieceGrey, 0, piece.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                builder.append(piece);
            }
            return builder;
        }
    }
}
