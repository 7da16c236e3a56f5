/*
 * Gson reply for a list of clients: the shared status and message plus data, with one DataBean per
 * client. Gson maps fields by their names because no annotations are used here, so the field names
 * must match the reply's keys. The setters let screens change a client's number, name parts,
 * notes, type id and dialled flag in place.
 */
package com.norbetix.sh.model;

import java.util.List;

public class Client extends ResultBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String phone;
        private String prefix;
        private String name;
        private String suffix;
        private String notes;
        private int client_type_id;
        /**
         * The last call time and duration have no setters; they come only from the reply.
         */
        private String last_call_time;
        private int last_call_duration;
        /**
         * False when the reply lacks this key, because Gson leaves absent fields at their Java
         * default.
         */
        private boolean phoned;

        public int getId() {
            return id;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public String getNotes() {
            return notes;
        }

        public void setNotes(String notes) {
            this.notes = notes;
        }

        public int getClient_type_id() {
            return client_type_id;
        }

        public void setClient_type_id(int client_type_id) {
            this.client_type_id = client_type_id;
        }

        public String getLast_call_time() {
            return last_call_time;
        }

        public int getLast_call_duration() {
            return last_call_duration;
        }

        public boolean isPhoned() {
            return phoned;
        }

        public void setPhoned(boolean phoned) {
            this.phoned = phoned;
        }
    }
}
