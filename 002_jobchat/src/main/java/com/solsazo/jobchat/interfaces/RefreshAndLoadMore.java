/*
 * Declares two no-argument callbacks, onRefresh and onLoadMore, for implementers to supply.
 */
package com.solsazo.jobchat.interfaces;

public interface RefreshAndLoadMore {
    void onRefresh();
    void onLoadMore();
}
