/*
 * Adds one IPv6 address to the shared record fields; the decoder builds it from sixteen rdata
 * bytes, and toString appends the address after the base lines.
 */
import java.net.Inet6Address;

/**
 * Models an IPv6 AAAA Resource Record.
 * 
 */
public class AaaaRecord extends ResourceRecord {

	private Inet6Address address;
	
	public void setAddress( Inet6Address address ) {
		this.address = address;
	}
	
	public Inet6Address getAddress() {
		return address;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("address = ").append(address).append("\n");
		
		return sb.toString();
	}
}
