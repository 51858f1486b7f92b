/**
 * Consulted only for queries not answered from host entries; returning false makes the worker send
 * NAME_ERROR.
 */
public interface QueryFilter {
    /**
     * Allows Filter
     * @param clientAddress Client socket address
     * @param group Group Name may be null
     * @param domainName Domain Requested
     * @return true if allowed, false otherwise
     */
    boolean allow(String clientAddress, String group, String domainName);
}
