/**
 * Models a DNS Question Record.
 * 
 */
public class Question {

	/**
	 * Held in dotted form with no trailing dot, as readName returns it; writeName splits it on the
	 * dots.
	 */
	private String name;
	/**
	 * The unsigned 16-bit wire values are held as int, so codes above 32767 stay positive.
	 */
	private int type;
	private int queryClass;
	
	public void setName( String name ) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType( int type ) {
		this.type = type;
	}
	
	public int getQueryClass() {
		return queryClass;
	}
	
	public void setQueryClass( int queryClass ) {
		this.queryClass = queryClass;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("qname = ").append(name).append("\n");
		sb.append("qtype = ").append(type).append("\n");
		sb.append("qclass = ").append(queryClass).append("\n");
		
		return sb.toString();
	}
}
