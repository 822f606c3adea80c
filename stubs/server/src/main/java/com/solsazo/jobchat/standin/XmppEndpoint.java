// Part of the stand-in for the JobChat server: the XMPP socket, bound to one host address.
package com.solsazo.jobchat.standin;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;

/**
 * Vysper's TCP endpoint, but bound to the given host (Vysper's own binds every address), with
 * hooks that see each client stanza before Vysper does and each stanza written to a client.
 */
class XmppEndpoint implements Endpoint {

    /** Session attribute: a stanza took the prolog that the next stream header is owed. */
    private static final String PROLOG_OWED = "standin.prologOwed";

    private final String host;
    private final int port;
    private final StanzaFixer fixer;
    private ServerRuntimeContext context;
    private NioSocketAcceptor acceptor;

    XmppEndpoint(String host, int port, StanzaFixer fixer) {
        this.host = host;
        this.port = port;
        this.fixer = fixer;
    }

    @Override
    public void setServerRuntimeContext(ServerRuntimeContext serverRuntimeContext) {
        this.context = serverRuntimeContext;
    }

    @Override
    public void start() throws IOException {
        NioSocketAcceptor a = new NioSocketAcceptor();
        DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
        chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
        chain.addLast("standinOutbound", new IoFilterAdapter() {
            @Override
            public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception {
                Object m = request.getMessage();
                if (m instanceof StanzaWriteInfo) {
                    StanzaWriteInfo info = (StanzaWriteInfo) m;
                    Stanza fixed = info.getStanza() == null || info.isWriteProlog() ? info.getStanza()
                            : fixer.outbound(session, info.getStanza());
                    boolean stream = fixed != null && "stream".equals(fixed.getName());
                    if (info.isWriteProlog() && !stream) {
                        // Vysper at times marks a stream restart before it writes the <proceed/>
                        // of STARTTLS, and then writes that answer as an unclosed stream opening
                        // with an XML prolog (the client fails to parse it) and the new stream
                        // header as a whole element. Each goes out as what it is.
                        session.setAttribute(PROLOG_OWED, Boolean.TRUE);
                        request = new DefaultWriteRequest(new StanzaWriteInfo(fixed, false), request.getFuture(),
                                request.getDestination());
                    } else if (stream && !info.isWriteProlog() && session.removeAttribute(PROLOG_OWED) != null) {
                        request = new DefaultWriteRequest(new StanzaWriteInfo(fixed, true), request.getFuture(),
                                request.getDestination());
                    } else if (fixed != info.getStanza()) {
                        request = new DefaultWriteRequest(new StanzaWriteInfo(fixed, false), request.getFuture(),
                                request.getDestination());
                    }
                }
                next.filterWrite(session, request);
                if (m instanceof StanzaWriteInfo && ((StanzaWriteInfo) m).getStanza() != null
                        && !((StanzaWriteInfo) m).isWriteProlog()) {
                    for (Stanza extra : fixer.following(session, ((StanzaWriteInfo) m).getStanza())) {
                        session.write(new StanzaWriteInfo(extra, false));
                    }
                }
            }
        });
        a.setFilterChainBuilder(chain);
        XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession ioSession, Object message) throws Exception {
                Object fixed = fixer.inbound(ioSession, message);
                if (fixed != null) {
                    super.messageReceived(ioSession, fixed);
                }
            }
        };
        adapter.setServerRuntimeContext(context);
        a.setHandler(adapter);
        a.setReuseAddress(true);
        a.bind(new InetSocketAddress(host, port));
        acceptor = a;
    }

    @Override
    public void stop() {
        if (acceptor != null) {
            acceptor.unbind();
            acceptor.dispose();
            acceptor = null;
        }
    }
}
