// Part of the stand-in for the JobChat server: private messages kept for users who are offline.
package com.solsazo.jobchat.standin;

import java.util.Collection;
import java.util.List;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.AbstractOfflineStorageProvider;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

/**
 * Vysper hands a chat message for a user with no session here; it goes into the store's offline
 * queue. The app asks for them after login as XEP-0013 (Smack's OfflineMessageManager) does: the
 * count as a disco#info form on the node {@link #OFFLINE}, the messages by
 * {@code <offline><fetch/></offline>} (each carrying an {@code <offline><item/></offline>} and a
 * jabber:x:delay stamp of when it was sent), then {@code <offline><purge/></offline>}, which drops
 * them. Nothing is pushed at presence: the app's listener is not there yet at that moment.
 */
class OfflineMessages extends AbstractOfflineStorageProvider {

    static final String OFFLINE = "http://jabber.org/protocol/offline";
    static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";

    private final Store store;
    private final String domain;

    OfflineMessages(Store store, String domain) {
        this.store = store;
        this.domain = domain;
    }

    @Override
    protected void storeStanza(Stanza stanza) {
        Entity to = stanza.getTo();
        Entity from = stanza.getFrom();
        String body = StanzaFixer.childText(stanza, "body");
        if (!"message".equals(stanza.getName()) || to == null || to.getNode() == null || from == null || body == null) {
            return; // subscriptions and empty messages are not kept
        }
        Store.LoggedMessage m = new Store.LoggedMessage();
        m.id = stanza.getAttributeValue("id");
        m.type = "chat";
        m.to = to.getNode();
        m.from = from.getNode();
        m.nick = "";
        m.subject = StanzaFixer.childText(stanza, "subject");
        m.body = body;
        m.time = System.currentTimeMillis();
        store.queueOffline(to.getNode(), m);
    }

    @Override
    public Collection<Stanza> getStanzasForBareJID(String bareJID) {
        return List.of(); // delivered on the client's fetch instead
    }

    /** Answers an XEP-0013 request of this session; false when the IQ is none. */
    boolean answer(SessionContext s, Stanza iq) {
        if (!"iq".equals(iq.getName()) || iq.getInnerElements().size() != 1
                || (iq.getAttributeValue("to") != null && !domain.equals(iq.getAttributeValue("to")))) {
            return false;
        }
        XMLElement query = iq.getInnerElements().get(0);
        Entity self = s.getInitiatingEntity();
        String user = self.getNode();
        Entity server = new EntityImpl(null, domain, null);
        String id = iq.getAttributeValue("id");
        if ("query".equals(query.getName()) && DISCO_INFO.equals(query.getNamespaceURI())
                && OFFLINE.equals(query.getAttributeValue("node"))) {
            StanzaBuilder b = StanzaBuilder.createIQStanza(server, self, IQStanzaType.RESULT, id);
            b.startInnerElement("query", DISCO_INFO).addAttribute("node", OFFLINE)
                    .startInnerElement("identity", DISCO_INFO).addAttribute("category", "automation")
                    .addAttribute("type", "message-list").endInnerElement()
                    .startInnerElement("feature", DISCO_INFO).addAttribute("var", OFFLINE).endInnerElement()
                    .startInnerElement("x", StanzaFixer.DATA).addAttribute("type", "result");
            StanzaFixer.field(b, "FORM_TYPE", "hidden", OFFLINE);
            StanzaFixer.field(b, "number_of_messages", "text-single", String.valueOf(store.offlineChats(user).size()));
            b.endInnerElement().endInnerElement();
            s.getResponseWriter().write(b.build());
            return true;
        }
        if (!"offline".equals(query.getName()) || !OFFLINE.equals(query.getNamespaceURI())) {
            return false;
        }
        if (!query.getInnerElementsNamed("fetch").isEmpty()) {
            java.text.SimpleDateFormat stamp = new java.text.SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
            stamp.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            for (Store.LoggedMessage m : store.offlineChats(user)) {
                StanzaBuilder b = new StanzaBuilder("message", "jabber:client");
                b.addAttribute("from", m.from + "@" + domain);
                b.addAttribute("to", s.getInitiatingEntity().getFullQualifiedName());
                b.addAttribute("type", "chat");
                if (m.id != null) {
                    b.addAttribute("id", m.id);
                }
                if (m.subject != null) {
                    b.startInnerElement("subject", "jabber:client").addText(m.subject).endInnerElement();
                }
                b.startInnerElement("body", "jabber:client").addText(m.body).endInnerElement();
                b.startInnerElement("offline", OFFLINE).startInnerElement("item", OFFLINE)
                        .addAttribute("node", String.valueOf(m.time)).endInnerElement().endInnerElement();
                b.startInnerElement("x", "jabber:x:delay").addAttribute("from", domain)
                        .addAttribute("stamp", stamp.format(new java.util.Date(m.time))).endInnerElement();
                s.getResponseWriter().write(b.build());
            }
        } else if (!query.getInnerElementsNamed("purge").isEmpty()) {
            store.dropOfflineChats(user);
        }
        s.getResponseWriter().write(StanzaBuilder.createIQStanza(server, self, IQStanzaType.RESULT, id).build());
        return true;
    }
}
