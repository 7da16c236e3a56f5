/*
 * A single callback that reports an item click as an integer type.
 */
package com.norbetix.sh.mView;

public interface HomeView {
    void itemClick(int type);
}
