/**
 * Models a Pointer Resource Record.
 * 
 */
public class PtrRecord extends ResourceRecord {

	/**
	 * The target name, read from the rdata by readName; the encoder writes it back with the
	 * RDLENGTH filled in afterwards.
	 */
	private String ptrName;
	
	public void setPtrName( String ptrName ) {
		this.ptrName = ptrName;
	}
	
	public String getPtrName( ) {
		return ptrName;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("ptr name = ").append(ptrName).append("\n");
		
		return sb.toString();
	}
}
