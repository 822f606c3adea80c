/*
 * Five no-argument callbacks that ShareMenuPopupWindows calls when its menu entries are clicked.
 */
package com.solsazo.jobchat.interfaces;

public interface ShareMenuListener {
    void comment();

    void collect();

    void favour();

    void delete();

    void edit();
}
