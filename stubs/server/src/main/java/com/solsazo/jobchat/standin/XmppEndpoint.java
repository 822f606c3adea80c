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
                boolean stream = written != null && "stream".equals(written.getName());
                if (written != null) {
                    // Vysper's session writes from its stanza threads and marks the stream opening as
                    // written after each write, unguarded. An answer that marks it after the client has
                    // restarted the stream (after <success/> of SASL) sends the new stream header as a
                    // whole element closed by </stream:stream>, and the client drops the stream; a header
                    // that marks it late sends the next answer as a stream opening. Only a stream header
                    // opens a stream here.
                    Stanza fixed = stream ? written : fixer.outbound(session, written);
                    if (stream != ((StanzaWriteInfo) m).isWriteProlog() || fixed != written) {
                        request = new DefaultWriteRequest(new StanzaWriteInfo(fixed, stream), request.getFuture(),
                                request.getDestination());
                    }
                }
                next.filterWrite(session, request);
                if (written != null && !stream) {
                    for (Stanza extra : fixer.following(session, written)) {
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
