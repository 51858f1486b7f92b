/**
 * In-memory DNS message header holding the id, the query/response flag, the opcode, the AA, TC, RD
 * and RA flags, the response code and the four section counts. Flags change through paired set and
 * clear methods. The counts are plain fields that builders such as buildAnswerResponse set to
 * match the sections they add; nothing here checks them against a message. The nested enums map
 * numeric opcode and rcode values to names.
 */
public class DnsHeader {
    public enum Opcode {
        QUERY(0),
        IQUERY(1),
        STATUS(2);

        private final int code;

        Opcode(final int code) {
            this.code = code;
        }

        /**
         * Linear lookup over the three constants. A code outside 0 to 2, such as 5, returns null
         * rather than throwing.
         */
        public static Opcode fromCode(int code) {
            for (Opcode oc : Opcode.values()) {
                if (oc.code == code) {
                    return oc;
                }
            }

            return null;
        }

        public int getCode() {
            return code;
        }
    }

    public enum ResponseCode {
        NO_ERROR(0),
        FORMAT_ERROR(1),
        SERVER_FAILURE(2),
        NAME_ERROR(3),
        NOT_IMPLEMENTED(4);

        private final int code;

        ResponseCode(final int code) {
            this.code = code;
        }

        /**
         * Same lookup for response codes: anything outside 0 to 4, such as 5, gives null.
         */
        public static ResponseCode fromCode(int code) {
            for (ResponseCode rc : ResponseCode.values()) {
                if (rc.code == code) {
                    return rc;
                }
            }

            return null;
        }

        public int getCode() {
            return code;
        }
    }

    private int id;
    /**
     * Inverse of the wire QR bit: true here means QR is 0.
     */
    private boolean query; // true for query
    private DnsHeader.Opcode opcode; // 0 = standard query
    private boolean authoritativeAnswer;
    private boolean truncation;
    private boolean recursionDesired;
    private boolean recursionAvailable;
    private DnsHeader.ResponseCode rcode; // 0 = no error

    // Section counts
    private int qdcount;
    private int ancount;
    private int nscount;
    private int arcount;

    /**
     * A new header describes a standard query with recursion desired and all counts zero. The
     * response builders turn query off and set their own flags and counts on top of these
     * defaults.
     */
    public DnsHeader() {
        id = 0;
        query = true;
        opcode = Opcode.QUERY;
        authoritativeAnswer = false;
        truncation = false;
        recursionDesired = true;
        recursionAvailable = false;
        rcode = ResponseCode.NO_ERROR;
        qdcount = 0;
        ancount = 0;
        nscount = 0;
        arcount = 0;
    }

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setQuery() {
        this.query = true;
    }

    /**
     * isQuery and isResponse read this one field, so they always return opposite values.
     */
    public void setResponse() {
        this.query = false;
    }

    public boolean isQuery() {
        return this.query;
    }

    public boolean isResponse() {
        return !this.query;
    }

    public void setOpcode(final Opcode opcode) {
        this.opcode = opcode;
    }

    public Opcode getOpcode() {
        return opcode;
    }

    /**
     * Set on every locally built reply, since those answers come from this server's own host
     * entries.
     */
    public void setAuthoritativeAnswer() {
        this.authoritativeAnswer = true;
    }

    public void clearAuthoritativeAnswer() {
        this.authoritativeAnswer = false;
    }

    public boolean isAuthoritativeAnswer() {
        return authoritativeAnswer;
    }

    public void setTruncation() {
        this.truncation = true;
    }

    public void clearTruncation() {
        this.truncation = false;
    }

    public boolean isTruncation() {
        return truncation;
    }

    public void setRecursionDesired() {
        this.recursionDesired = true;
    }

    public void clearRecursionDesired() {
        this.recursionDesired = false;
    }

    public boolean isRecursionDesired() {
        return this.recursionDesired;
    }

    public void setRecursionAvailable() {
        this.recursionAvailable = true;
    }

    public void clearRecursionAvailable() {
        this.recursionAvailable = false;
    }

    public boolean isRecursionAvailable() {
        return this.recursionAvailable;
    }

    public void setRcode(final ResponseCode rcode) {
        this.rcode = rcode;
    }

    public ResponseCode getRcode() {
        return rcode;
    }

    /**
     * Counts are not derived from the message's lists. A caller that adds a question must also set
     * qdcount, as both builders in AbstractWorker do with 1.
     */
    public void setQdcount(final int qdcount) {
        this.qdcount = qdcount;
    }

    public int getQdcount() {
        return qdcount;
    }

    public void setAncount(final int ancount) {
        this.ancount = ancount;
    }

    public int getAncount() {
        return ancount;
    }

    public void setNscount(final int nscount) {
        this.nscount = nscount;
    }

    public int getNscount() {
        return nscount;
    }

    public void setArcount(final int arcount) {
        this.arcount = arcount;
    }

    public int getArcount() {
        return arcount;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id = ").append(this.id).append("\n");
        sb.append("query = ").append(this.query).append("\n");
        sb.append("opcode = ").append(this.opcode).append("\n");
        sb.append("authoritativeAnswer = ").append(this.authoritativeAnswer).append("\n");
        sb.append("truncation = ").append(this.truncation).append("\n");
        sb.append("recurseDesired = ").append(this.recursionDesired).append("\n");
        sb.append("recurseAvailable = ").append(this.recursionAvailable).append("\n");
        sb.append("rcode = ").append(this.rcode).append("\n");
        sb.append("qdcount = ").append(this.qdcount).append("\n");
        sb.append("ancount = ").append(this.ancount).append("\n");
        sb.append("nscount = ").append(this.nscount).append("\n");
        sb.append("arcount = ").append(this.arcount).append("\n");

        return sb.toString();
    }
}
