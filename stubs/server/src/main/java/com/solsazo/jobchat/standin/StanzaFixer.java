// Part of the stand-in for the JobChat server: adjusts client stanzas where Vysper falls short.
package com.solsazo.jobchat.standin;

import org.apache.mina.core.session.IoSession;

/** Sees every stanza a client sends before Vysper handles it. */
class StanzaFixer {

    private final Store store;

    StanzaFixer(Store store) {
        this.store = store;
    }

    Object inbound(IoSession ioSession, Object message) {
        return message;
    }
}
