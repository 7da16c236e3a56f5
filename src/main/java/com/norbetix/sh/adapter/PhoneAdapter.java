/*
 * Shows one row per client entry in a RecyclerView, pairing mList (the client data) with list
 * (per-row display flags) by index. Binding fills each row in either its compact or its detail
 * layout. The row's buttons hand the work to PhoneView: calling, sending messages, picking an
 * intent state, deleting, and saving edited names and notes. Dragging calls onItemMove, which
 * swaps the same two indices in both lists so they stay paired. Taps on a row body or its drag
 * handle go to the Callback given through setmCallback, which must be set before the first such
 * tap.
 */
package com.norbetix.sh.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.norbetix.sh.R;
import com.norbetix.sh.mView.PhoneView;
import com.norbetix.sh.model.Client;
import com.norbetix.sh.model.RecBean;
import com.norbetix.sh.others.OnlineReportListCallback;

import java.util.Collections;
import java.util.List;

public class PhoneAdapter extends RecyclerView.Adapter implements OnlineReportListCallback.ItemTouchMoveListener, View.OnClickListener {

    /**
     * Client entries shown in the rows, and the list getItemCount counts. It is kept as the
     * caller's own list, so swaps and edits made here are seen by whoever passed it in.
     */
    private List<Client.DataBean> mList;
    /**
     * Per-row flags (checkbox shown, checked, detail open) read at the same index as mList, so it
     * needs at least as many entries as mList.
     */
    private List<RecBean> list;
    private PhoneView mView;
    /**
     * Receives taps on a row body or drag handle; it stays null until setmCallback is called.
     */
    private Callback mCallback;

    public void setmCallback(Callback mCallback) {
        this.mCallback = mCallback;
    }

    public PhoneAdapter(List<Client.DataBean> mList, List<RecBean> list, PhoneView view) {
        this.mList = mList;
        this.list = list;
        this.mView = view;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_phoned, parent, false);
        return new PhoneAdapter.ItemHolder(v);//RecycleView创建item layout的viewHolder对象,后续的操作全都依赖此对象
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecBean bean = list.get(position);
        final PhoneAdapter.ItemHolder itemHolder = (PhoneAdapter.ItemHolder) holder;
        // Each field's tag is set to the position and read back just below before its text is set,
        // so during binding the tag always equals position.
        itemHolder.frontEdit.setTag(position);
        itemHolder.nameEdit.setTag(position);
        itemHolder.backEdit.setTag(position);

        // Edit mode shows the checkbox and puts a drag-handle icon in the drag ImageView.
        // Otherwise the checkbox is hidden and the same ImageView shows a different image.
        if (bean.isCheckedVisible()) {
            itemHolder.checkbox.setVisibility(View.VISIBLE);
            itemHolder.drag.setImageResource(R.drawable.ic_drag_handle_black_24dp);
        } else {
            itemHolder.checkbox.setVisibility(View.GONE);
            itemHolder.drag.setImageResource(R.drawable.into_bg);
        }
        // The detail layout and the compact layout exclude each other: exactly one of them is
        // visible per row.
        if (bean.isDetail()) {
            itemHolder.detailLin.setVisibility(View.VISIBLE);
            itemHolder.sLin.setVisibility(View.GONE);
        } else {
            itemHolder.detailLin.setVisibility(View.GONE);
            itemHolder.sLin.setVisibility(View.VISIBLE);
        }
        int tag = (int) itemHolder.frontEdit.getTag();
        itemHolder.frontEdit.setText(mList.get(tag).getPrefix());
        tag = (int) itemHolder.nameEdit.getTag();
        itemHolder.nameEdit.setText(mList.get(tag).getName());
        tag = (int) itemHolder.backEdit.getTag();
        itemHolder.backEdit.setText(mList.get(tag).getSuffix());

        if (bean.isChecked()) {
            itemHolder.checkbox.setImageResource(R.drawable.ic_check_box_black_24dp);
        } else {
            itemHolder.checkbox.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
        }

        // These two tags are what onClick reads to tell the Callback which row was tapped.
        itemHolder.parent1.setTag(position);
        itemHolder.drag.setTag(position);//设置每一个标签的position
        itemHolder.parent1.setOnClickListener(this);
        itemHolder.drag.setOnClickListener(this);

        itemHolder.littlePrefix.setText(mList.get(position).getPrefix());
        itemHolder.littleName.setText(mList.get(position).getName());
        itemHolder.littleSuffix.setText(mList.get(position).getSuffix());
        itemHolder.littlephone.setText(mList.get(position).getPhone() + "");
        // A stored call time containing "0001" leaves the time line blank. Otherwise the value is
        // split at "T" into its two halves, joined with two spaces and cut at the first "+". For
        // example, "dTt+z" shows as "d  t", followed by a dash and the last call duration in
        // seconds.
        if (!mList.get(position).getLast_call_time().contains("0001")) {
            String[] datetime =  mList.get(position).getLast_call_time().split("T");
            String[] times = (datetime[0]+"  "+datetime[1]).split("\\+");
            itemHolder.time.setText("最近：" + times[0] + "-" + mList.get(position).getLast_call_duration() + "秒");

        } else {
            itemHolder.time.setText("");
        }
        // The int addition runs before the string concatenation, so position 0 shows "1." and
        // position 9 shows "10.".
        itemHolder.num.setText(position + 1 + ".");
        // An empty or null state from PhoneView falls back to the placeholder text in the else
        // branch.
        String sta = mView.getState(mList.get(position).getClient_type_id());
        if (!TextUtils.isEmpty(sta)) {
            itemHolder.state.setText(sta);
        } else {
            itemHolder.state.setText("暂无意向");

        }

        final Client.DataBean dataBean = mList.get(position);
        itemHolder.front.setText(dataBean.getPrefix());
        itemHolder.name.setText(dataBean.getName());
        itemHolder.back.setText(dataBean.getSuffix());
        itemHolder.content.setText(dataBean.getNotes());
        itemHolder.phone.setText(dataBean.getPhone());

        // Entries already called are drawn in gray, and the others in black.
        if (mList.get(position).isPhoned()) {
            itemHolder.littleName.setTextColor(itemHolder.littleName.getContext().getResources().getColor(android.R.color.darker_gray));
            itemHolder.littlephone.setTextColor(itemHolder.littleName.getContext().getResources().getColor(android.R.color.darker_gray));
        } else {
            itemHolder.littleName.setTextColor(itemHolder.littleName.getContext().getResources().getColor(android.R.color.black));
            itemHolder.littlephone.setTextColor(itemHolder.littleName.getContext().getResources().getColor(android.R.color.black));
        }

        //修改电话信息
        itemHolder.confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //将数据进行更新
                mView.changeDetail(position, 0);
                // Collapses the detail view and hides the edit fields, so the name line returns to
                // its read-only TextViews.
                itemHolder.name.setVisibility(View.VISIBLE);
                itemHolder.front.setVisibility(View.VISIBLE);
                itemHolder.back.setVisibility(View.VISIBLE);
                itemHolder.nameEdit.setVisibility(View.GONE);
                itemHolder.frontEdit.setVisibility(View.GONE);
                itemHolder.backEdit.setVisibility(View.GONE);
                // The edited values are read before the fields are cleared below; clearing first
                // would save empty strings. Binding filled these fields from this entry, so a
                // field left untouched keeps its old value.
                dataBean.setName(itemHolder.nameEdit.getText().toString());
                dataBean.setPrefix(itemHolder.frontEdit.getText().toString());
                dataBean.setSuffix(itemHolder.backEdit.getText().toString());
                dataBean.setNotes(itemHolder.content.getText().toString());
                itemHolder.nameEdit.setText("");
                itemHolder.frontEdit.setText("");
                itemHolder.backEdit.setText("");
                // The intent type currently chosen in PhoneView is stored on the entry, and then
                // the whole entry goes to editPhone.
                dataBean.setClient_type_id(mView.getClientId());
                mView.editPhone(dataBean);
            }
        });

        //下一个电话，已是最后一个时提示
        itemHolder.nextCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail view moves to the next row only when one exists. With 5 entries,
                // position 3 opens position 4, while position 4 shows the toast instead.
                if (position < mList.size() - 1) {
                    mView.changeDetail(position + 1, 1);
                } else {
                    Toast.makeText(itemHolder.back.getContext(), "已经是最后一个号码", Toast.LENGTH_SHORT).show();

                }
            }
        });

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

        itemHolder.finishCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same save sequence as confirm, preceded by setCall on PhoneView.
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

        //发送短信
        itemHolder.sendMs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.showMs(itemHolder.l, position);
            }
        });

        //选中时删除
        itemHolder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checkbox tap asks PhoneView to delete the entry at this index; no checked flag
                // is changed in this adapter.
                mView.showDeletePhone(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        // The row count comes from mList alone, so list must be at least as long for
        // onBindViewHolder's list.get(position).
        return mList.size();
    }





// 拖动排序条目的方法

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        //进行交换位置
        Collections.swap(mList,fromPosition,toPosition);
        // Both lists are swapped at the same indices so mList and list stay paired. Swapping only
        // one would draw one entry's data with another row's flags.
        Collections.swap(list,fromPosition,toPosition);
        //更新列表
        notifyItemMoved(fromPosition,toPosition);
        // The payload rebinds the moved rows in place, without ending the drag, so their taps
        // carry their new positions.
        notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(fromPosition - toPosition) + 1, "move");
        return true;

    }




    /**
     * Holds the row's views, found once per inflated layout. It also switches the name line into
     * editing when any of its three parts is tapped.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        ImageView checkbox;
        LinearLayout l;
        ImageView drag;
        TextView littleName;
        LinearLayout parent1;
        TextView num;
        TextView littlephone;
        TextView time;
        LinearLayout sLin;
        LinearLayout detailLin;
        TextView front;
        TextView name;
        TextView littleSuffix;
        TextView littlePrefix;
        TextView phone;
        TextView back;
        EditText frontEdit;
        EditText nameEdit;
        EditText backEdit;
        EditText content;
        Button call;
        Button sendMs;
        Button state;
        ImageView finishCall;
        ImageView nextCall;
        ImageView confirm;

        ItemHolder(View v) {
            super(v);
            checkbox = v.findViewById(R.id.online_report_checkbox);
            l = v.findViewById(R.id.l);
            drag = v.findViewById(R.id.online_report_drag);
            littleName = v.findViewById(R.id.littleName);
            parent1 = v.findViewById(R.id.view_parent_1);
            num = v.findViewById(R.id.num);
            littlephone = v.findViewById(R.id.littlephone);
            time = v.findViewById(R.id.time);
            sLin = v.findViewById(R.id.samllLin);
            detailLin = v.findViewById(R.id.detailLin);
            front = v.findViewById(R.id.front);
            name = v.findViewById(R.id.name);
            littleSuffix = v.findViewById(R.id.littleSuffix);
            littlePrefix = v.findViewById(R.id.littlePrefix);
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


            // One listener is shared by name, prefix and suffix. It hides the read-only texts,
            // shows the three edit fields, focuses the name field, puts the cursor after any
            // existing text and asks PhoneView to show the input window for it.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击姓名显示编辑姓名以及称谓输入框

                    name.setVisibility(View.GONE);
                    front.setVisibility(View.GONE);
                    back.setVisibility(View.GONE);
                    frontEdit.setVisibility(View.VISIBLE);
                    backEdit.setVisibility(View.VISIBLE);
                    nameEdit.setVisibility(View.VISIBLE);
                    nameEdit.setFocusable(true);
                    nameEdit.setFocusableInTouchMode(true);
                    //请求获得焦点
                    nameEdit.requestFocus();
                    // Selection is skipped for empty text, where the cursor already sits at 0.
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

    @Override
    public void onClick(View v) {
        // Needs the tapped view to carry an Integer tag, as parent1 and drag get in
        // onBindViewHolder, and needs mCallback to have been set.
        mCallback.onClick(v, (int) v.getTag());

    }



    /**
     * Implemented by the host to react to a tap on a row body or drag handle, given the tapped
     * view and its row position.
     */
    public interface Callback{
        void onClick(View v,int position);
    }
}
