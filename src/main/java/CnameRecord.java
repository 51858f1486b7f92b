/**
 * Models a CNAME Resource Record.
 * 
 */
public class CnameRecord extends ResourceRecord {

	/**
	 * The target name, in dotted form, is written as the rdata in place of raw bytes.
	 */
	private String target;
	
	public void setTarget( String target ) {
		this.target = target;
	}
	
	public String getTarget() {
		return target;
	}

}
