package com.norbetix.sh.model;

/**
 * One entry of the order that a sort upload sends as JSON: [{"id":3,"sort":5}, ...].
 */
public class Upload_sort {
    public static class DataBean {
        private int id;
        private int sort;

        public void setId(int id) {
            this.id = id;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }
    }
}
