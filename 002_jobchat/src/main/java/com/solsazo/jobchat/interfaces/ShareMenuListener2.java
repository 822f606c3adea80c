/*
 * The same five actions as ShareMenuListener, except that each takes an int position argument.
 */
package com.solsazo.jobchat.interfaces;

public interface ShareMenuListener2 {
    void comment(int position);

    void collect(int position);

    void favour(int position);

    void delete(int position);

    void edit(int position);
}
