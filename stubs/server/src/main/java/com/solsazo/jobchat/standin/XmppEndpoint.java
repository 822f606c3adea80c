// Part of the stand-in for the JobChat server: the XMPP socket, bound to one host address.
package com.solsazo.jobchat.standin;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;

/**
 * Vysper's TCP endpoint, but bound to the given host (Vysper's own binds every address), with a
 * hook that sees each client stanza before Vysper does.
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
        a.setFilterChainBuilder(chain);
        XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession ioSession, Object message) throws Exception {
                super.messageReceived(ioSession, fixer.inbound(ioSession, message));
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
