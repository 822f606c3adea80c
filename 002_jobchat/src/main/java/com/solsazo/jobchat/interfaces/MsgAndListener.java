/*
 * Pairs a message string with a DefaultDialog listener so both can be passed around as one value.
 * The constructor sets both, and each getter or setter reads or replaces one of them.
 */
package com.solsazo.jobchat.interfaces;

import com.solsazo.jobchat.util.DefaultDialog;

public class MsgAndListener {

    private String message;
    private DefaultDialog.DefaultDialogListener dialogListener;

    /**
     * Neither argument is checked, so a null message or listener is stored as given.
     */
    public MsgAndListener(String message, DefaultDialog.DefaultDialogListener dialogListener) {
        super();
        this.message = message;
        this.dialogListener = dialogListener;
    }

    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public DefaultDialog.DefaultDialogListener getDialogListener() {
        return dialogListener;
    }
    public void setDialogListener(DefaultDialog.DefaultDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }


}
