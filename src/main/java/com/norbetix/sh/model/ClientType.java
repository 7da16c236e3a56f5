/*
 * Gson reply for the client folders: status and message plus one DataBean per folder. The name is
 * the only field that can be set, and ClientAdapter's edit box sets it in place.
 */
package com.norbetix.sh.model;

import java.util.List;

public class ClientType extends ResultBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String name;
        private int sort;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
