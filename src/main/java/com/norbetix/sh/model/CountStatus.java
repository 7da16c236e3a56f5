/*
 * Gson reply carrying one count, not_dialed, in its data object; the count is 0 when the key is
 * absent.
 */
package com.norbetix.sh.model;

public class CountStatus extends ResultBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int not_dialed;

        public int getNot_dialed() {
            return not_dialed;
        }
    }
}
