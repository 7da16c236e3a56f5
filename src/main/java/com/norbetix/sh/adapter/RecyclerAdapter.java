/*
 * Lists phone groups (PhoneType.DataBean) with a RecBean of display flags at the same index,
 * showing each group's name and its count of numbers not yet dialed. The last two rows get a
 * different icon and never show a checkbox, while the other rows show their checkbox and drag
 * handle according to their flags. Dragging swaps both lists together. A tap on a row's main area
 * goes to the Callback set through setmCallback.
 */
package com.norbetix.sh.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norbetix.sh.R;
import com.norbetix.sh.mView.HomeView;
import com.norbetix.sh.model.PhoneType;
import com.norbetix.sh.model.RecBean;
import com.norbetix.sh.others.OnlineReportListCallback;

import java.util.Collections;
import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter implements OnlineReportListCallback.ItemTouchMoveListener, View.OnClickListener {

    /**
     * Groups shown in the rows, kept as the caller's own list and counted by getItemCount.
     */
    private List<PhoneType.DataBean> mList;
    /**
     * Display flags indexed like mList; its size also decides which rows count as the last two.
     */
    private List<RecBean> list;
    private HomeView mView;
    private Callback mCallback;

    public void setmCallback(Callback mCallback) {
        this.mCallback = mCallback;
    }

    public RecyclerAdapter(List<PhoneType.DataBean> mList, List<RecBean> list, HomeView view) {

        this.mList = mList;
        this.list = list;
        this.mView = view;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_list, parent, false);
        return new RecyclerAdapter.ItemHolder(v);//RecycleView创建item layout的viewHolder对象,后续的操作全都依赖此对象
    }

    //根据子项的view(holder)来确定子项能干什么,比如text,判断,显示照片
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        RecBean bean = list.get(position);
        final RecyclerAdapter.ItemHolder itemHolder = (RecyclerAdapter.ItemHolder) holder;

        // With 6 rows, positions 4 and 5 take this branch. Their drag handle appears only when
        // isCheckedVisible is true, and their checkbox stays hidden.
        if (position == list.size() - 1 || position == list.size() - 2) {
            //最后两项
            itemHolder.checkbox.setVisibility(View.GONE);
            itemHolder.drag.setVisibility(View.GONE);
            if (bean.isCheckedVisible()) {
                itemHolder.drag.setVisibility(View.VISIBLE);
            }
            itemHolder.tagImg.setImageResource(R.drawable.phoned);
        } else {
            itemHolder.tagImg.setImageResource(R.drawable.dir_bg);
            // For the other rows, the checkbox follows isCheckedVisible, the handle follows isSort
            // and the checkbox image follows isChecked.
            if (bean.isCheckedVisible()) {
                itemHolder.checkbox.setVisibility(View.VISIBLE);
            } else {
                itemHolder.checkbox.setVisibility(View.GONE);
            }

            if (bean.isSort()) {
                itemHolder.drag.setVisibility(View.VISIBLE);
            } else {
                itemHolder.drag.setVisibility(View.GONE);
            }

            if (bean.isChecked()) {
                itemHolder.checkbox.setImageResource(R.drawable.ic_check_box_black_24dp);
            } else {
                itemHolder.checkbox.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
            }
        }
        itemHolder.parent1.setTag(position);

        itemHolder.name.setText(mList.get(position).getName());
        // Only main gets the click listener; the position in its tag is what onClick forwards to
        // the Callback.
        itemHolder.main.setOnClickListener(this);
        itemHolder.main.setTag(position);
        itemHolder.countStatus.setText("未拨号码：" + mList.get(position).getCount());


    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


    //移动更换位置的代码
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        //更新列表
        Collections.swap(mList, fromPosition, toPosition);
        // Swapping both lists at the same indices keeps each group paired with its flags and with
        // the last-two-rows check.
        Collections.swap(list, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // The payload rebinds the moved rows in place, without ending the drag, so their taps
        // carry their new positions.
        notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(fromPosition - toPosition) + 1, "move");

        return true;
    }


    @Override
    public void onClick(View v) {
        // Needs setmCallback to have been called and the tapped view to carry an Integer tag, as
        // main gets in onBindViewHolder.
        mCallback.onClick(v, (int) v.getTag());

    }

    /**
     * Looks up the row's views once per inflated layout so that binding only sets their content.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        ImageView checkbox;
        ImageView drag;
        ImageView tagImg;
        TextView name;
        TextView countStatus;
        LinearLayout parent1;
        LinearLayout main;

        ItemHolder(View v) {
            super(v);
            //寻找三个图片与控件
            checkbox = v.findViewById(R.id.online_report_checkbox);
            drag = v.findViewById(R.id.online_report_drag);
            tagImg = v.findViewById(R.id.tagImg);
            name = v.findViewById(R.id.name);
            countStatus = v.findViewById(R.id.countStatus);
            parent1 = v.findViewById(R.id.view_parent_1);
            main = v.findViewById(R.id.main);
        }
    }

    public interface Callback {

        void onClick(View v,int position);
    }
}
