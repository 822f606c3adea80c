// Part of the stand-in for the JobChat server: starts XMPP (Apache Vysper), the acts and the HTTP files.
package com.solsazo.jobchat.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.authorization.Anonymous;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.server.XMPPServer;

/**
 * The stand-in server. In a test:
 * <pre>
 *   StandInServer server = new StandInServer(StandInServer.freePort(), StandInServer.freePort());
 *   server.start();
 *   Store.User u = server.getStore().addUser("a@b.c", "13800000000", "secret1", "Zhang San", null);
 *   ... the app logs in as u.id / "secret1" on 127.0.0.1:server.getXmppPort() ...
 *   server.stop();
 * </pre>
 * Settings (system properties): {@code jobchat.xmpp.port} (5222), {@code jobchat.http.port} (8080),
 * {@code jobchat.host} (the address to bind and to put in file URLs, 127.0.0.1),
 * {@code jobchat.version} (the version act 104 offers, "1.0").
 */
public class StandInServer {

    /** The XMPP domain; the app addresses its acts to it. */
    public static final String DOMAIN = "xmpp.jobchat.cn";
    /** MUC rooms are {@code <room_id>@conference.xmpp.jobchat.cn}. */
    public static final String MUC_SUBDOMAIN = "conference";

    private static final String KEYSTORE_PASSWORD = "standin";
    private static byte[] keystore;

    private final int xmppPort;
    private final int httpPort;
    private final String host;
    private final Store store = new Store();
    private final Acts acts;
    private volatile String offeredVersion = System.getProperty("jobchat.version", "1.0");
    private XMPPServer xmpp;
    private HttpFiles http;

    public StandInServer(int xmppPort, int httpPort) {
        this(xmppPort, httpPort, System.getProperty("jobchat.host", "127.0.0.1"));
    }

    public StandInServer(int xmppPort, int httpPort, String host) {
        this.xmppPort = xmppPort;
        this.httpPort = httpPort;
        this.host = host;
        this.acts = new Acts(store, this);
    }

    public synchronized void start() throws Exception {
        if (xmpp != null) {
            return;
        }
        http = new HttpFiles(store, acts, this);
        http.start(host, httpPort);

        OpenStorageProviderRegistry registry = new OpenStorageProviderRegistry();
        registry.add(new XmppAccounts(store, DOMAIN));
        registry.add(new MemoryRosterManager());
        OfflineMessages offline = new OfflineMessages(store, DOMAIN);
        registry.add(offline);

        XMPPServer server = new XMPPServer(DOMAIN); // offers SASL PLAIN already
        server.setSASLMechanisms(List.of(new Anonymous()));
        server.setStorageProviderRegistry(registry);
        server.setTLSCertificateInfo(new ByteArrayInputStream(keystore()), KEYSTORE_PASSWORD);
        Conference conference = new Conference("Conference") {
            @Override
            public Room createRoom(Entity jid, String name, RoomType... types) {
                // Rooms are the matters' group chats: they outlive their last occupant.
                return super.createRoom(jid, name, RoomType.Persistent);
            }
        };
        StanzaFixer fixer = new StanzaFixer(store, offline, conference, DOMAIN, MUC_SUBDOMAIN + "." + DOMAIN);
        server.addEndpoint(new XmppEndpoint(host, xmppPort, fixer));
        server.start();
        server.addModule(new MUCModule(MUC_SUBDOMAIN, conference));
        server.addModule(new ActModule(acts));
        xmpp = server;
    }

    public synchronized void stop() {
        if (xmpp != null) {
            xmpp.stop();
            xmpp = null;
        }
        if (http != null) {
            http.stop();
            http = null;
        }
    }

    public Store getStore() {
        return store;
    }

    public int getXmppPort() {
        return xmppPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    /** Where uploaded files and the update package are served, e.g. http://127.0.0.1:8080. */
    public String httpBase() {
        return "http://" + host + ":" + httpPort;
    }

    /** The maxVersion that act 104 offers; a value above the app's versionName offers an update. */
    public String getOfferedVersion() {
        return offeredVersion;
    }

    public void setOfferedVersion(String version) {
        this.offeredVersion = version;
    }

    /** A port that was free a moment ago on the loopback address. */
    public static int freePort() {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            s.setReuseAddress(true);
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A self-signed JKS keystore for TLS, made once per JVM with the JDK's keytool. */
    private static synchronized byte[] keystore() throws IOException, InterruptedException {
        if (keystore == null) {
            Path dir = Files.createTempDirectory("jobchat-standin-tls");
            Path file = dir.resolve("standin.jks");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + DOMAIN,
                    "-storetype", "JKS", "-keystore", file.toString(),
                    "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                    .redirectErrorStream(true).start();
            byte[] out = p.getInputStream().readAllBytes();
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IOException("keytool failed: " + new String(out));
            }
            keystore = Files.readAllBytes(file);
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
        return keystore;
    }

    public static void main(String[] args) throws Exception {
        int xmppPort = Integer.getInteger("jobchat.xmpp.port", 5222);
        int httpPort = Integer.getInteger("jobchat.http.port", 8080);
        StandInServer server = new StandInServer(xmppPort, httpPort);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("JobChat server stand-in runs: XMPP " + DOMAIN + " on " + server.host + ":" + xmppPort
                + ", HTTP " + server.httpBase() + ", offered version " + server.getOfferedVersion());
        Thread.currentThread().join();
    }
}
