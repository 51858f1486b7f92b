/*
 * Fluent wrapper that creates one DnsConfig and forwards each with-call to its setters, returning
 * itself so calls chain. build returns that same instance, so calls made after build still change
 * it.
 */
import java.util.function.Consumer;

public final class DnsConfigBuilder {
    private final DnsConfig config;

    public static DnsConfigBuilder create() {
        return new DnsConfigBuilder();
    }

    private DnsConfigBuilder() {
        this.config = new DnsConfig();
    }


    public DnsConfigBuilder withTcpPort(final int port) {
        this.config.setTcpPort(port);
        return this;
    }

    public DnsConfigBuilder withUdpPort(final int port) {
        this.config.setUdpPort(port);
        return this;
    }

    /**
     * Adds rather than replaces, so repeated calls build an ordered upstream list, and the first
     * entry is the one the workers forward to.
     */
    public DnsConfigBuilder withUpstream(final String host, final int port) {
        this.config.addUpstream(new DnsConfig.ServerAddress(host, port));
        return this;
    }

    public DnsConfigBuilder withLogConsumer(final Consumer<QueryLogRecord> logConsumer) {
        this.config.setLogConsumer(logConsumer);
        return this;
    }

    public DnsConfigBuilder withHostEntry(final String name, final String ipv4Address) {
        this.config.addHostEntry(new DnsConfig.HostEntry().setName(name).setIpv4(ipv4Address));
        return this;
    }

    public DnsConfigBuilder withFilter(final QueryFilter filter) {
        this.config.setFilter(filter);
        return this;
    }

    public DnsConfig build() {
        return config;
    }
}
