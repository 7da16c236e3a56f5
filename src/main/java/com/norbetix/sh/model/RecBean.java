/*
 * A mutable holder for four independent boolean flags: checked, checkbox visibility, detail and
 * sort. Each flag defaults to false and, being private, is read and written only through its
 * paired getter and setter.
 */
package com.norbetix.sh.model;

public class RecBean {
    private boolean isChecked;
    private boolean isCheckedVisible;
    private boolean isDetail;
    private boolean isSort;

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setCheckedVisible(boolean b) {
        isCheckedVisible = b;
    }

    public boolean isCheckedVisible() {
        return isCheckedVisible;
    }

    public boolean isDetail() {
        return isDetail;
    }

    public void setDetail(boolean detail) {
        isDetail = detail;
    }

    public boolean isSort() {
        return isSort;
    }

    public void setSort(boolean sort) {
        isSort = sort;
    }
}
