/*
 * One log entry per resolved A record, built by AbstractWorker.logMessages and handed to the
 * configured log consumer. The timestamp is fixed when the record is created, which is after the
 * reply has been sent. The setters return this so calls can be chained.
 */
import java.time.Instant;

public class QueryLogRecord {
    private final Instant timestamp;
    private String sourceIp;
    private String requestedDomain;
    private String resolvedIp;
    private long ttl;

    public QueryLogRecord() {
        this.timestamp = Instant.now();
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public QueryLogRecord setSourceIp(final String sourceIp) {
        this.sourceIp = sourceIp;
        return this;
    }

    public String getRequestedDomain() {
        return requestedDomain;
    }

    public QueryLogRecord setRequestedDomain(final String requestedDomain) {
        this.requestedDomain = requestedDomain;
        return this;
    }

    public String getResolvedIp() {
        return resolvedIp;
    }

    public QueryLogRecord setResolvedIp(final String resolvedIp) {
        this.resolvedIp = resolvedIp;
        return this;
    }

    public long getTtl() {
        return ttl;
    }

    /**
     * TTL copied from the answer record, in seconds; it is 300 for local answers.
     */
    public QueryLogRecord setTtl(final long ttl) {
        this.ttl = ttl;
        return this;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "DnsLogRecord{" + "timestamp=" + timestamp + ", sourceIp=" + sourceIp + ", requestedDomainName=" + requestedDomain + ", resolvedIp="
                + resolvedIp + ", ttl=" + ttl + '}';
    }
}
