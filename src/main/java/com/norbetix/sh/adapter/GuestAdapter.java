/*
 * Binds client records to RecyclerView rows, each with a compact summary and a detail section
 * where the user can rename, annotate, call or message the client. Two lists share row positions:
 * one holds client data, the other holds per-row display flags for checked state, checkbox
 * visibility and detail expansion. Most row actions go to the PhoneView passed in, usually with
 * the row's position. Taps on the row body and drag handle go to the Callback set through
 * setmCallback instead. onItemMove swaps both lists together and rebinds the rows in between, so
 * numbering and position tags follow the new order.
 */
package com.norbetix.sh.adapter;

import android.content.Context;
import android.text.TextUtils;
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

import java.util.Collections;
import java.util.List;

/**
 * Acts as the adapter, as the item-move listener for reordering, and as the single click listener
 * for the row body and drag handle of every row.
 */
public class GuestAdapter extends RecyclerView.Adapter implements OnlineReportListCallback.ItemTouchMoveListener, View.OnClickListener{
    /**
     * Per-row display flags, indexed by the same positions as mList.
     */
    private List<RecBean> list;
    /**
     * Receives taps on the row body and drag handle; it must be set before such a tap, since
     * onClick calls it without a check.
     */
    private Callback mCallback;
    private PhoneView mView;
    /**
     * Client data shown in each row. Its size gives the item count.
     */
    private List<Client.DataBean> mList;

    public void setmCallback(Callback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Non-static inner class, so the listeners it creates can reach the adapter's mView. Each row
     * holds a compact section (sLin) and a detail section (detailLin), and onBindViewHolder shows
     * exactly one of them.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        ImageView confirm,nextCall,finishCall;
        EditText content,frontEdit,nameEdit,backEdit;
        ImageView checkbox,drag;
        TextView littlePrefix,littleName,littleSuffix,num,littlephone,time,front,name,back,phone;
        Button call,sendMs,state;
        LinearLayout sLin,detailLin,parent1,l;

        ItemHolder(View itemView) {
            super(itemView);
            checkbox = itemView.findViewById(R.id.online_report_checkbox);
            l = itemView.findViewById(R.id.l);
            drag = itemView.findViewById(R.id.online_report_drag);
            littleName = itemView.findViewById(R.id.littleName);
            littlePrefix = itemView.findViewById(R.id.littlePrefix);
            littleSuffix = itemView.findViewById(R.id.littleSuffix);
            parent1 = itemView.findViewById(R.id.view_parent_1);
            num = itemView.findViewById(R.id.num);
            littlephone = itemView.findViewById(R.id.littlephone);
            time = itemView.findViewById(R.id.time);

            sLin = itemView.findViewById(R.id.samllLin);
            detailLin = itemView.findViewById(R.id.detailLin);

            front = itemView.findViewById(R.id.front);
            name = itemView.findViewById(R.id.name);
            phone = itemView.findViewById(R.id.phone);
            back = itemView.findViewById(R.id.back);

            frontEdit = itemView.findViewById(R.id.frontEdit);
            nameEdit = itemView.findViewById(R.id.nameEdit);
            backEdit = itemView.findViewById(R.id.backEdit);
            content = itemView.findViewById(R.id.content);

            call = itemView.findViewById(R.id.call);
            sendMs = itemView.findViewById(R.id.sendMs);
            state = itemView.findViewById(R.id.state);

            finishCall = itemView.findViewById(R.id.finishCall);
            nextCall = itemView.findViewById(R.id.nextCall);
            confirm = itemView.findViewById(R.id.confirm);

            // Tapping a name part switches the row into edit mode
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hides the three name labels and shows their edit fields in their place; the
                    // confirm, next-call and finish-call handlers reverse this.
                    name.setVisibility(View.GONE);
                    front.setVisibility(View.GONE);
                    back.setVisibility(View.GONE);
                    frontEdit.setVisibility(View.VISIBLE);
                    backEdit.setVisibility(View.VISIBLE);
                    nameEdit.setVisibility(View.VISIBLE);
                    // Focus goes to the name field with the caret after its text, and the guard
                    // skips positioning the caret when the field is empty.
                    nameEdit.setFocusable(true);
                    nameEdit.setFocusableInTouchMode(true);
                    nameEdit.requestFocus();
                    if (!TextUtils.isEmpty(nameEdit.getText().toString())) {
                        nameEdit.setSelection(nameEdit.getText().toString().length());
                    }
                    mView.showMeInputWindow(nameEdit);
                }
            };
            name.setOnClickListener(listener);
            front.setOnClickListener(listener);
            back.setOnClickListener(listener);
        }
    }

    /**
     * Keeps the given list references rather than copies, so swaps made in onItemMove also reorder
     * the caller's lists.
     */
    public GuestAdapter(List<Client.DataBean> mList, List<RecBean> list, PhoneView view) {
        this.mList = mList;
        this.list = list;
        this.mView = view;
    }

    /**
     * Gets the tapped view and the Integer position stored in its tag, so one callback can tell
     * the row body from the drag handle.
     */
    public interface Callback {
        void onClick(View v, int i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // gives the row correct layout params.
        View view = inflater.inflate(R.layout.item_guest, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RecBean recBean = list.get(position);
        final ItemHolder itemHolder = (ItemHolder) holder;
        // Each edit field is tagged with the bound position, and that tag picks the mList entry
        // whose prefix, name and suffix fill it below.
        itemHolder.frontEdit.setTag(position);
        itemHolder.nameEdit.setTag(position);
        itemHolder.backEdit.setTag(position);

        // When checkboxes are shown, the drag image becomes a drag handle; otherwise it shows a
        // different drawable.
        if (recBean.isCheckedVisible()) {
            itemHolder.checkbox.setVisibility(View.VISIBLE);
            itemHolder.drag.setImageResource(R.drawable.ic_drag_handle_black_24dp);
        } else {
            itemHolder.checkbox.setVisibility(View.GONE);
            itemHolder.drag.setImageResource(R.drawable.into_bg);
        }

        if (recBean.isDetail()) {
            itemHolder.detailLin.setVisibility(View.VISIBLE);
            itemHolder.sLin.setVisibility(View.GONE);
        } else {
            itemHolder.detailLin.setVisibility(View.GONE);
            itemHolder.sLin.setVisibility(View.VISIBLE);
        }

        itemHolder.frontEdit.setText(mList.get((int) itemHolder.frontEdit.getTag()).getPrefix());
        itemHolder.nameEdit.setText(mList.get((int) itemHolder.nameEdit.getTag()).getName());
        itemHolder.backEdit.setText(mList.get((int) itemHolder.backEdit.getTag()).getSuffix());

        if (recBean.isChecked()) {
            itemHolder.checkbox.setImageResource(R.drawable.ic_check_box_black_24dp);
        } else {
            itemHolder.checkbox.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
        }

        itemHolder.parent1.setTag(position);
        itemHolder.drag.setTag(position);
        // Both views use the adapter's onClick, which reads the position from the tags set just
        // above.
        itemHolder.parent1.setOnClickListener(this);
        itemHolder.drag.setOnClickListener(this);

        itemHolder.littlePrefix.setText(mList.get(position).getPrefix());
        itemHolder.littleName.setText(mList.get(position).getName());
        itemHolder.littleSuffix.setText(mList.get(position).getSuffix());
        // Concatenating with an empty string turns the value into a CharSequence, so setText can
        // never read it as a resource id.
        itemHolder.littlephone.setText(""+mList.get(position).getPhone());
        // Any value containing "0001" leaves the time label empty.
        if (!mList.get(position).getLast_call_time().contains("0001")) {
            // The value must contain a 'T'. Otherwise datetime has one element and datetime[1]
            // throws ArrayIndexOutOfBoundsException.
            String[] datetime = mList.get(position).getLast_call_time().split("T");
            // For a value shaped "A T B+C", the first split gives "A" and "B+C", the join gives "A
            // B+C", and splitting on "+" keeps "A  B". Only text before the first plus reaches the
            // label, followed by the duration in seconds.
            String[] times = (datetime[0] + "  " + datetime[1]).split("\\+");
            itemHolder.time.setText("最近：" + times[0] + "-" + mList.get(position).getLast_call_duration() + "秒");
        } else itemHolder.time.setText("");

        // One-based row number; position 2 shows "3.".
        itemHolder.num.setText((position+1)+".");
        // The state button's label comes from the view for the client's type id.
        itemHolder.state.setText(mView.getState(mList.get(position).getClient_type_id()));

        // position and dataBean are captured when the row is bound. onItemMove rebinds moved
        // rows, so the click handlers below act on the row the holder shows.
        final Client.DataBean dataBean = mList.get(position);
        itemHolder.front.setText(dataBean.getPrefix());
        itemHolder.name.setText(dataBean.getName());
        itemHolder.back.setText(dataBean.getSuffix());
        itemHolder.content.setText(dataBean.getNotes());
        itemHolder.phone.setText("*电话号码："+dataBean.getPhone());

        // Confirm, next call and finish call share one sequence: collapse the detail through the
        // view, restore the labels, copy the edit fields and notes into the bean, clear the
        // fields, then hand the bean to editPhone.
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

                // The edit fields were filled from this bean during binding, so any field the user
                // left alone writes back its old value.
                dataBean.setName(itemHolder.nameEdit.getText().toString());
                dataBean.setPrefix(itemHolder.frontEdit.getText().toString());
                dataBean.setSuffix(itemHolder.backEdit.getText().toString());
                dataBean.setNotes(itemHolder.content.getText().toString());
                // The fields are cleared only after their text has been copied into the bean.
                itemHolder.nameEdit.setText("");
                itemHolder.frontEdit.setText("");
                itemHolder.backEdit.setText("");
                // The client type is taken from the view, not kept from the bean.
                dataBean.setClient_type_id(mView.getClientId());
                mView.editPhone(dataBean);
            }
        });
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
        itemHolder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the position is passed; the view finds the row's data from it.
                mView.callPhone(position);
            }
        });

        itemHolder.state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.showPhoneStateEdit(itemHolder.state);
            }
        });
        itemHolder.finishCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Differs from confirm and next call only in calling setCall first.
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


        itemHolder.sendMs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the row's container l along with the position to the view.
                mView.showMs(itemHolder.l, position);
            }
        });

        itemHolder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is asked to handle deletion for this row. The checkbox image is not
                // changed here; it is redrawn from the row's checked flag on the next bind.
                mView.showDeletePhone(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // list is read at the same positions, so it must hold at least as many entries as mList.
        return mList.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The flags in list move with their rows.
        Collections.swap(mList, fromPosition, toPosition);
        Collections.swap(list, fromPosition, toPosition);
        // notifyItemMoved animates the swap. The range call after it covers both end rows and
        // every row between them: moving from 2 to 5 gives start 2 and count |2−5|+1 = 4, which
        // rebinds rows 2 to 5 and refreshes their number labels and position tags.
        notifyItemMoved(fromPosition, toPosition);
        // The payload rebinds the moved rows in place, without ending the drag, so their taps
        // carry their new positions.
        notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(fromPosition - toPosition) + 1, "move");
        // Returning true reports the move as done.
        return true;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the row position set in onBindViewHolder; the view itself is passed so the
        // callback can tell which control was tapped.
        mCallback.onClick(v, (Integer) v.getTag());
    }
}
