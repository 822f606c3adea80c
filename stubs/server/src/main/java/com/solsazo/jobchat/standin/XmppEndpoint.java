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
import org.apache.vysper.mina.MinaBackedSessionContext;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;

/**
 * Vysper's TCP endpoint, but bound to the given host (Vysper's own binds every address), with
 * hooks that see each client stanza before Vysper does and each stanza written to a client.
 */
class XmppEndpoint implements Endpoint {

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
                Stanza written = m instanceof StanzaWriteInfo ? ((StanzaWriteInfo) m).getStanza() : null;
                boolean opening = written != null && ((StanzaWriteInfo) m).isWriteProlog();
                if (written != null && !opening) {
                    Stanza fixed = fixer.outbound(session, written);
                    if (fixed != written) {
                        request = new DefaultWriteRequest(new StanzaWriteInfo(fixed, false), request.getFuture(),
                                request.getDestination());
                    }
                }
                next.filterWrite(session, request);
                if (written != null && !opening) {
                    for (Stanza extra : fixer.following(session, written)) {
                        session.write(new StanzaWriteInfo(extra, false));
                    }
                }
            }
        });
        a.setFilterChainBuilder(chain);
        XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter() {
            @Override
            public void sessionCreated(IoSession ioSession) throws Exception {
                // Vysper writes to a session from its stanza threads, unguarded: it marks the stream opening
                // as written after each write, and STARTTLS puts the TLS filter before the next write. A
                // write held up on a busy machine then marked it after the client had restarted the stream
                // (the new header went out closed by </stream:stream>), or reached the new TLS filter first
                // and took the one plain write that <proceed/> needs (the client never got it and waited
                // out its timeout). One write at a time on a session.
                SessionStateHolder stateHolder = new SessionStateHolder();
                ioSession.setAttribute(ATTRIBUTE_VYSPER_SESSION,
                        new MinaBackedSessionContext(context, stateHolder, ioSession) {
                            @Override
                            public synchronized void write(Stanza stanza) {
                                super.write(stanza);
                            }

                            @Override
                            public synchronized void setIsReopeningXMLStream() {
                                super.setIsReopeningXMLStream();
                            }
                        });
                ioSession.setAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER, stateHolder);
            }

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
