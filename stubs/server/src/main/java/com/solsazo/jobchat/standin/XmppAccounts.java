// Part of the stand-in for the JobChat server: the XMPP accounts, read from the Store.
package com.solsazo.jobchat.standin;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityFormatException;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountCreationException;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;

/**
 * Vysper's account storage for the stand-in: the account {@code <id>@<domain>} is the store's user
 * {@code id}, and a plain password logs in when its MD5 equals the stored one. So every user added
 * to the store (by a test, act 666 ...) has an XMPP account, and act 313 changes its password.
 */
class XmppAccounts implements UserAuthorization, AccountManagement {

    private final Store store;
    private final String domain;

    XmppAccounts(Store store, String domain) {
        this.store = store;
        this.domain = domain;
    }

    private String userId(Entity jid) {
        if (jid == null || jid.getNode() == null || !domain.equals(jid.getDomain())) {
            return null;
        }
        return jid.getNode();
    }

    @Override
    public boolean verifyCredentials(Entity jid, String passwordCleartext, Object credentials) {
        String id = userId(jid);
        return id != null && store.checkPassword(id, passwordCleartext);
    }

    @Override
    public boolean verifyCredentials(String username, String passwordCleartext, Object credentials) {
        try {
            return verifyCredentials(EntityImpl.parse(username), passwordCleartext, credentials);
        } catch (EntityFormatException e) {
            return false;
        }
    }

    @Override
    public boolean verifyAccountExists(Entity jid) {
        String id = userId(jid);
        return id != null && store.getUser(id) != null;
    }

    /** Accounts come from the store only; in-band creation is refused. */
    @Override
    public void addUser(Entity username, String password) throws AccountCreationException {
        throw new AccountCreationException("accounts are made through the store (act 666 or Store.addUser)");
    }

    @Override
    public void changePassword(Entity username, String password) throws AccountCreationException {
        String id = userId(username);
        if (id == null || store.getUser(id) == null) {
            throw new AccountCreationException("no account " + username);
        }
        store.setPasswordMd5(id, Store.md5(password));
    }
}
