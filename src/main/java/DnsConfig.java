/*
 * Mutable settings read by the servers and workers: listen ports, upstream servers, local host
 * entries, the query filter, the log consumer, and one executor that each server hands its workers
 * to. DnsConfigBuilder fills in one instance, and all server and worker threads then read that
 * same object. The nested ServerAddress holds one upstream, and HostEntry holds one local
 * name-to-address mapping.
 */
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

public final class DnsConfig {
    /**
     * Default for both listen ports. A port of 0 or less makes ServerManager skip that server.
     */
    public static final int DNS_PORT = 53;

    private int udpPort;
    private int tcpPort;

    private final List<ServerAddress> upstreams;
    private final List<HostEntry> hostEntries;
    private Consumer<QueryLogRecord> logConsumer;
    private final ThreadFactory threadFactory;
    private ExecutorService executor;
    private QueryFilter filter;

    public DnsConfig() {
        this.udpPort = DNS_PORT;
        this.tcpPort = DNS_PORT;

        this.upstreams = new ArrayList<>();
        this.hostEntries = new ArrayList<>();
        // Worker threads are virtual threads named DNS-Virtual-Thread-0, DNS-Virtual-Thread-1 and
        // so on, from a counter that starts at 0.
        this.threadFactory = Thread.ofVirtual().name("DNS-Virtual-Thread-", 0L).factory();
        // At most 200 workers run at once; further tasks wait in the fixed pool's queue.
        this.executor = Executors.newFixedThreadPool(200, threadFactory);
        // The default filter prints each lookup it sees as client -> name on standard output and
        // allows it. So with no filter set, every name without a local entry is forwarded
        // upstream.
        this.filter = (String clientAddress, String group, String domainName) -> {
            System.out.println(String.format("%s -> %s", clientAddress, domainName));
            return true;
        };
    }

    public void setUdpPort(final int udpPort) {
        this.udpPort = udpPort;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setTcpPort(final int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public void addUpstream(final ServerAddress upstream) {
        upstreams.add(upstream);
    }

    public void clearUpstreams() {
        upstreams.clear();
    }

    /**
     * Read-only view over the live list, so later addUpstream calls show through it.
     */
    public List<ServerAddress> getUpstreams() {
        return Collections.unmodifiableList(upstreams);
    }

    /**
     * The workers forward to this entry. It is null when no upstream has been added.
     */
    public ServerAddress getFirstUpstream() {
        if (upstreams.size() >= 1) {
            return upstreams.get(0);
        }
        return null;
    }

    public void setLogConsumer(final Consumer<QueryLogRecord> logConsumer) {
        this.logConsumer = logConsumer;
    }

    public Consumer<QueryLogRecord> getLogConsumer() {
        return logConsumer;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public void addHostEntry(final HostEntry hostEntry) {
        hostEntries.add(hostEntry);
    }

    public List<HostEntry> getHostEntries() {
        return Collections.unmodifiableList(hostEntries);
    }

    /**
     * Case-insensitive linear match, so "Example.LAN" finds an entry named "example.lan". When two
     * entries share a name, the one added first wins.
     */
    public Optional<HostEntry> findHostEntry(final String name) {
        for (HostEntry hostEntry : hostEntries) {
            if (hostEntry.getName().equalsIgnoreCase(name)) {
                return Optional.of(hostEntry);
            }
        }

        return Optional.empty();
    }

    public QueryFilter getFilter() {
        return filter;
    }

    public void setFilter(final QueryFilter filter) {
        this.filter = filter;
    }

    /**
     * Holds Server Address
     */
    public static class ServerAddress {
        private String host;
        private int port;

        public ServerAddress() {
            this.host = "127.0.0.1";
            this.port = DNS_PORT;
        }

        public ServerAddress(final String host, final int port) {
            this.host = host;
            this.port = port;
        }

        public void setHost(final String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }

        public void setPort(final int port) {
            this.port = port;
        }

        public int getPort() {
            return port;
        }
    }

    /**
     * Holds Host Entry Names to IP's
     */
    public static class HostEntry {
        private String name;
        private Inet4Address ipv4;
        private Inet6Address ipv6;

        public HostEntry() {
            this.name = "";
            this.ipv4 = null;
            this.ipv6 = null;
        }

        public HostEntry setName(final String name) {
            this.name = name;
            return this;
        }

        public String getName() {
            return name;
        }

        /**
         * Accepts a literal address or a name that InetAddress resolves. On an unknown host the
         * error is logged, the previous value is kept (null for a new entry), and the entry is
         * still returned for chaining.
         */
        public HostEntry setIpv4(final String ipv4) {
            try {
                this.ipv4 = (Inet4Address) InetAddress.getByName(ipv4);
            } catch (UnknownHostException e) {
                if (AppLog.getInstance().isErrorEnabled()) {
                    AppLog.getInstance().error("DnsEntry", "ipv4Set", e.getMessage());
                }
            }
            return this;
        }

        public Inet4Address getIpv4() {
            return ipv4;
        }

        public HostEntry setIpv6(final String ipv6) {
            try {
                this.ipv6 = (Inet6Address) InetAddress.getByName(ipv6);
            } catch (UnknownHostException e) {
                if (AppLog.getInstance().isErrorEnabled()) {
                    AppLog.getInstance().error("DnsEntry", "ipv6Set", e.getMessage());
                }
            }
            return this;
        }

        public Inet6Address getIpv6() {
            return ipv6;
        }

        /**
         * Static form of getName, usable as a method reference.
         */
        public static String nameOf(final HostEntry hostEntry) {
            return hostEntry.name;
        }
    }
}
