/*
 * Reply of the phone-type list: ResultBean's status and message plus a list of entries, each
 * holding an id, a name, a sort position and a count.
 */
package com.norbetix.sh.model;

import java.util.List;

public class PhoneType extends ResultBean {
    /**
     * There is no setter, so this stays null until a JSON reply is parsed into the object.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String name;
        private int sort;
        private int count;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSort() {
            return sort;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
