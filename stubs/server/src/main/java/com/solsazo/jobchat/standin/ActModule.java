// Part of the stand-in for the JobChat server: routes <query xmlns="jabber:client" act="..."> IQs to the acts.
package com.solsazo.jobchat.standin;

import java.util.List;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.core.base.handler.XMPPCoreStanzaHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

/**
 * A Vysper module whose one handler answers each act IQ with
 * {@code <iq type="result"><query xmlns="jabber:client">{json}</query></iq>}.
 */
class ActModule extends DefaultModule {

    private final Acts acts;

    ActModule(Acts acts) {
        this.acts = acts;
    }

    @Override
    public String getName() {
        return "jobchat-acts";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NamespaceURIs.JABBER_CLIENT, new ActHandler()));
    }

    private final class ActHandler extends DefaultIQHandler {

        @Override
        public String getName() {
            return "query";
        }

        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, NamespaceURIs.JABBER_CLIENT);
        }

        @Override
        protected boolean verifyInnerElement(Stanza stanza) {
            return verifyInnerElementWorker(stanza, "query")
                    && stanza.getFirstInnerElement().getAttribute("act") != null;
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            return answer(stanza, context, session);
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            return answer(stanza, context, session);
        }

        private Stanza answer(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            XMLElement query = stanza.getFirstInnerElement();
            StringBuilder json = new StringBuilder();
            for (XMLFragment f : query.getInnerFragments()) {
                if (f instanceof XMLText) {
                    json.append(((XMLText) f).getText());
                }
            }
            String act = query.getAttributeValue("act");
            String reply;
            try {
                reply = acts.handle(act, json.toString());
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Acts.fail("服务器错误: " + e).toString();
            }
            Entity to = session == null ? stanza.getFrom() : XMPPCoreStanzaHandler.extractSenderJID(stanza, session);
            Entity from = stanza.getTo() != null ? stanza.getTo() : context.getServerEnitity();
            return StanzaBuilder.createIQStanza(from, to, IQStanzaType.RESULT, stanza.getID())
                    .startInnerElement("query", NamespaceURIs.JABBER_CLIENT)
                    .addText(reply)
                    .endInnerElement()
                    .build();
        }
    }
}
