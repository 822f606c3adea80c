// Part of the stand-in for the JobChat server: adjusts client stanzas where Vysper falls short.
package com.solsazo.jobchat.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xml.fragment.XMLSemanticError;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Affiliation;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Occupant;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;
import org.apache.vysper.xmpp.stanza.XMPPCoreStanza;

/**
 * Sees every stanza a client sends before Vysper handles it, and every stanza written to a client.
 * <ul>
 * <li>a {@code from} that is not the session's own JID (the app puts a real name there) is
 * replaced by the session's full JID, as a server does, instead of dropping the stanza;</li>
 * <li>a join that creates a room gets status 201 in the joiner's own presence, and the room
 * answers the owner's configuration form (muc#owner), so Smack's MultiUserChat.create() and
 * sendConfigurationForm() work;</li>
 * <li>room and private messages are written to the store's message log;</li>
 * <li>a room message reaches the matter's members who are not in the room when they next join
 * it, right after their own presence, with its first time as a jabber:x:delay stamp;</li>
 * <li>the offline-message requests (XEP-0013) are answered by {@link OfflineMessages}.</li>
 * </ul>
 * Room messages come back to the sender with the same id as Vysper's MUC relays them.
 */
class StanzaFixer {

    static final String MUC = "http://jabber.org/protocol/muc";
    static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    static final String MUC_OWNER = "http://jabber.org/protocol/muc#owner";
    static final String DATA = "jabber:x:data";

    /** The boolean room settings the app's createRoom answers. */
    private static final String[] BOOLEAN_FIELDS = {"muc#roomconfig_persistentroom", "muc#roomconfig_membersonly",
            "muc#roomconfig_allowinvites", "muc#roomconfig_enablelogging", "x-muc#roomconfig_reservednick",
            "x-muc#roomconfig_canchangenick", "x-muc#roomconfig_registration"};

    private final Store store;
    private final OfflineMessages offline;
    private final Conference conference;
    private final String domain;
    private final String mucDomain;
    /** "sessionId|room bare JID" of joins that are creating their room. */
    private final Set<String> creating = ConcurrentHashMap.newKeySet();

    StanzaFixer(Store store, OfflineMessages offline, Conference conference, String domain, String mucDomain) {
        this.store = store;
        this.offline = offline;
        this.conference = conference;
        this.domain = domain;
        this.mucDomain = mucDomain;
    }

    private static SessionContext session(IoSession io) {
        return (SessionContext) io.getAttribute(XmppIoHandlerAdapter.ATTRIBUTE_VYSPER_SESSION);
    }

    private static Entity fullJid(SessionContext s) {
        String resource = s.getServerRuntimeContext().getResourceRegistry().getUniqueResourceForSession(s);
        return resource == null ? s.getInitiatingEntity() : new EntityImpl(s.getInitiatingEntity(), resource);
    }

    private static Entity parse(String jid) {
        if (jid == null) {
            return null;
        }
        try {
            return EntityImpl.parse(jid);
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns the stanza to hand on to Vysper, or null when it was answered here. */
    Object inbound(IoSession io, Object message) {
        if (!(message instanceof Stanza)) {
            return message;
        }
        SessionContext s = session(io);
        Stanza stanza = (Stanza) message;
        if (s == null || s.getState() != SessionState.AUTHENTICATED || s.getInitiatingEntity() == null
                || s.isServerToServer() || XMPPCoreStanza.getWrapper(stanza) == null) {
            return message;
        }
        Entity self = fullJid(s);
        String fromAttr = stanza.getAttributeValue("from");
        if (fromAttr != null) {
            Entity from = parse(fromAttr);
            // Only the bare JID is compared, so a from that names the user's own account with
            // another resource, or with none, passes as written. RFC 6120 instead ties the from of
            // every client stanza to the session's full JID.
            if (from == null || !from.getBareJID().equals(s.getInitiatingEntity().getBareJID())) {
                stanza = withAttribute(stanza, "from", self.getFullQualifiedName());
            }
        }
        if (offline.answer(s, stanza)) {
            return null;
        }
        Entity to = parse(stanza.getAttributeValue("to"));
        if (to == null) {
            return stanza;
        }
        switch (stanza.getName()) {
            case "message":
                logMessage(stanza, self, to);
                return stanza;
            case "presence":
                if (mucDomain.equals(to.getDomain()) && to.getNode() != null && to.getResource() != null
                        && stanza.getAttributeValue("type") == null
                        && conference.findRoom(to.getBareJID()) == null) {
                    creating.add(s.getSessionId() + "|" + to.getBareJID().getFullQualifiedName());
                }
                return stanza;
            case "iq":
                if (mucDomain.equals(to.getDomain()) && to.getNode() != null && to.getResource() == null
                        && stanza.getVerifier().subElementsPresentExact(1)
                        && MUC_OWNER.equals(stanza.getFirstInnerElement().getNamespaceURI())) {
                    s.getResponseWriter().write(roomOwner(stanza, self, to));
                    return null;
                }
                return stanza;
            default:
                return stanza;
        }
    }

    /** Adds status 201 to the joiner's own presence when its join created the room. */
    Stanza outbound(IoSession io, Stanza stanza) {
        if (creating.isEmpty() || !"presence".equals(stanza.getName())) {
            return stanza;
        }
        SessionContext s = session(io);
        Entity from = parse(stanza.getAttributeValue("from"));
        if (s == null || from == null || !mucDomain.equals(from.getDomain())) {
            return stanza;
        }
        String key = s.getSessionId() + "|" + from.getBareJID().getFullQualifiedName();
        if (!creating.contains(key)) {
            return stanza;
        }
        List<XMLFragment> inner = new ArrayList<>();
        boolean changed = false;
        for (XMLFragment f : stanza.getInnerFragments()) {
            if (f instanceof XMLElement && "x".equals(((XMLElement) f).getName())
                    && MUC_USER.equals(((XMLElement) f).getNamespaceURI()) && hasStatus((XMLElement) f, "110")) {
                XMLElement x = (XMLElement) f;
                List<XMLFragment> xi = new ArrayList<>(x.getInnerFragments());
                xi.add(new XMLElement(MUC_USER, "status", null, List.of(new Attribute("code", "201")), null));
                inner.add(new XMLElement(x.getNamespaceURI(), x.getName(), x.getNamespacePrefix(), x.getAttributes(),
                        xi, x.getDeclaredNamespaces()));
                changed = true;
            } else {
                inner.add(f);
            }
        }
        if (!changed) {
            return stanza;
        }
        creating.remove(key);
        return new StanzaBuilder(stanza.getName(), stanza.getNamespaceURI(), stanza.getNamespacePrefix(),
                stanza.getAttributes(), stanza.getDeclaredNamespaces(), inner).build();
    }

    private static boolean hasStatus(XMLElement x, String code) {
        for (XMLElement e : x.getInnerElementsNamed("status")) {
            if (code.equals(e.getAttributeValue("code"))) {
                return true;
            }
        }
        return false;
    }

    private static Stanza withAttribute(Stanza stanza, String name, String value) {
        List<Attribute> attrs = new ArrayList<>();
        for (Attribute a : stanza.getAttributes()) {
            if (!name.equals(a.getName())) {
                attrs.add(a);
            }
        }
        attrs.add(new Attribute(name, value));
        return new StanzaBuilder(stanza.getName(), stanza.getNamespaceURI(), stanza.getNamespacePrefix(), attrs,
                stanza.getDeclaredNamespaces(), stanza.getInnerFragments()).build();
    }

    static String childText(Stanza stanza, String name) {
        try {
            XMLElement e = stanza.getSingleInnerElementsNamed(name);
            if (e == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (XMLFragment f : e.getInnerFragments()) {
                if (f instanceof XMLText) {
                    sb.append(((XMLText) f).getText());
                }
            }
            return sb.toString();
        } catch (XMLSemanticError e) {
            return null;
        }
    }

    private void logMessage(Stanza stanza, Entity self, Entity to) {
        String body = childText(stanza, "body");
        if (body == null || to.getNode() == null) {
            return;
        }
        String type = stanza.getAttributeValue("type");
        Store.LoggedMessage m = new Store.LoggedMessage();
        if ("groupchat".equals(type) && mucDomain.equals(to.getDomain()) && to.getResource() == null) {
            Room room = conference.findRoom(to.getBareJID());
            Occupant o = room == null ? null : room.findOccupantByJID(self);
            if (o == null) {
                return; // Vysper refuses it too
            }
            m.type = "groupchat";
            m.nick = o.getNick();
        } else if ((type == null || "chat".equals(type) || "normal".equals(type)) && domain.equals(to.getDomain())) {
            m.type = "chat";
            m.nick = "";
        } else {
            return;
        }
        m.id = stanza.getAttributeValue("id");
        m.to = to.getNode();
        m.from = self.getNode();
        m.subject = childText(stanza, "subject");
        m.body = body;
        m.time = System.currentTimeMillis();
        store.logMessage(m);
        Store.Matter matter = "groupchat".equals(m.type) ? store.getMatter(m.to) : null;
        if (matter != null) {
            Room room = conference.findRoom(to.getBareJID());
            for (String uid : matter.members) {
                if (!inRoom(room, uid)) {
                    store.queueOffline(uid, m);
                }
            }
        }
    }

    private static boolean inRoom(Room room, String userId) {
        for (Occupant o : room.getOccupants()) {
            if (userId.equals(o.getJid().getNode())) {
                return true;
            }
        }
        return false;
    }

    /** The stanzas to write after this one: the messages a member missed, after its join presence. */
    List<Stanza> following(IoSession io, Stanza written) {
        SessionContext s = session(io);
        Entity from = parse(written.getAttributeValue("from"));
        if (s == null || s.getInitiatingEntity() == null || from == null || from.getNode() == null
                || !"presence".equals(written.getName()) || written.getAttributeValue("type") != null
                || !mucDomain.equals(from.getDomain())) {
            return List.of();
        }
        boolean self = false;
        for (XMLElement x : written.getInnerElementsNamed("x")) {
            self |= MUC_USER.equals(x.getNamespaceURI()) && hasStatus(x, "110");
        }
        if (!self) {
            return List.of();
        }
        List<Stanza> out = new ArrayList<>();
        java.text.SimpleDateFormat stamp = new java.text.SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        stamp.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // Only the messages queued while this member was away from the room are replayed, and each
        // only once, because takeOffline removes them. A room under XEP-0045 usually sends its
        // recent discussion history to every joiner.
        for (Store.LoggedMessage m : store.takeOffline(s.getInitiatingEntity().getNode(), from.getNode())) {
            StanzaBuilder b = new StanzaBuilder("message", "jabber:client");
            b.addAttribute("from", from.getBareJID().getFullQualifiedName() + "/" + m.nick);
            b.addAttribute("to", fullJid(s).getFullQualifiedName());
            b.addAttribute("type", "groupchat");
            if (m.id != null) {
                b.addAttribute("id", m.id);
            }
            b.startInnerElement("body", "jabber:client").addText(m.body).endInnerElement();
            b.startInnerElement("x", "jabber:x:delay").addAttribute("from", from.getBareJID().getFullQualifiedName())
                    .addAttribute("stamp", stamp.format(new java.util.Date(m.time))).endInnerElement();
            out.add(b.build());
        }
        return out;
    }

    /** Answers the room owner's configuration requests (get the form, submit or cancel it). */
    private Stanza roomOwner(Stanza iq, Entity self, Entity roomJid) {
        XMPPCoreStanza core = XMPPCoreStanza.getWrapper(iq);
        Room room = conference.findRoom(roomJid.getBareJID());
        if (room == null) {
            return ServerErrorResponses.getStanzaError(StanzaErrorCondition.ITEM_NOT_FOUND, core,
                    StanzaErrorType.CANCEL, null, null, null);
        }
        if (room.getAffiliations().getAffiliation(self) != Affiliation.Owner) {
            return ServerErrorResponses.getStanzaError(StanzaErrorCondition.FORBIDDEN, core, StanzaErrorType.AUTH,
                    null, null, null);
        }
        String type = iq.getAttributeValue("type");
        StanzaBuilder b = StanzaBuilder.createIQStanza(room.getJID(), self, IQStanzaType.RESULT,
                iq.getAttributeValue("id"));
        if ("get".equals(type)) {
            b.startInnerElement("query", MUC_OWNER)
                    .startInnerElement("x", DATA).addAttribute("type", "form")
                    .startInnerElement("title", DATA).addText("Configuration of room " + room.getName())
                    .endInnerElement();
            field(b, "FORM_TYPE", "hidden", MUC + "#roomconfig");
            field(b, "muc#roomconfig_roomname", "text-single", room.getName());
            for (String var : BOOLEAN_FIELDS) {
                boolean on;
                // Only persistence and members-only are read from the room. Every room reports
                // allowinvites and enablelogging as on and the other fields as off. Under XEP-0045
                // the owner's form shows the room's current configuration.
                switch (var) {
                    case "muc#roomconfig_persistentroom": on = room.isRoomType(RoomType.Persistent); break;
                    case "muc#roomconfig_membersonly": on = room.isRoomType(RoomType.MembersOnly); break;
                    case "muc#roomconfig_allowinvites":
                    case "muc#roomconfig_enablelogging": on = true; break;
                    default: on = false;
                }
                field(b, var, "boolean", on ? "1" : "0");
            }
            b.endInnerElement().endInnerElement();
        }
        // A submitted or cancelled form is accepted: rooms here are open and persistent anyway.
        return b.build();
    }

    static void field(StanzaBuilder b, String var, String type, String value) {
        b.startInnerElement("field", DATA).addAttribute("var", var).addAttribute("type", type)
                .startInnerElement("value", DATA).addText(value).endInnerElement()
                .endInnerElement();
    }
}
