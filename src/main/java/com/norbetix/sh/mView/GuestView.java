/*
 * Callbacks to edit a client by list position, delete one by name, and replace the per-item edit
 * flags.
 */
package com.norbetix.sh.mView;

import java.util.List;

public interface GuestView {
    void editClient(int position);
    void deleteClient(String name);
    void setListEdit(List<Boolean> list);
}
