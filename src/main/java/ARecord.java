/*
 * Adds one IPv4 address to the shared record fields; toString appends an "address = " line after
 * the lines the base class writes.
 */
import java.net.Inet4Address;

/**
 * Models an IPv4 A Resource Record.
 * 
 */
public class ARecord extends ResourceRecord {

	private Inet4Address address;
	
	public void setAddress( Inet4Address address ) {
		this.address = address;
	}
	
	public Inet4Address getAddress() {
		return address;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("address = ").append(address).append("\n");
		
		return sb.toString();
	}
}
