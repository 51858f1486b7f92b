/**
 * Model a Resource Record (RR).
 * 
 */
public class ResourceRecord {
	
	/**
	 * Covers only the types that have their own subclass. fromCode gives NONE for any other code,
	 * for example 15, and the decoder then keeps that record's rdata as raw bytes.
	 */
	public enum RecordType {

		/**
		 * An unsigned 16-bit code can never equal -1, so NONE serves only as the fallback.
		 */
		NONE(-1),
		A(1),
		AAAA(28),
		PTR(12),
		CNAME(5);
		
		private final int code;
		
		private RecordType(final int code) {
			this.code = code;
		}
		
		public static RecordType fromCode( final int code ) {
			for( RecordType type : RecordType.values() ) {
				if( type.code == code ) {
					return type;
				}
			}
			
			return NONE;
		}
	}
	
	private String name;
	private int type;
	private int rrClass;
	private long ttl;
	/**
	 * Starts empty, so getRdataLength and toString work before setRdata is called. The typed
	 * subclasses keep their data in their own fields, so they report rdlength = 0.
	 */
	private byte[] rdata = new byte[0];
	
	public void setName( String name ) {
		this.name = name;
	}
	
	public String getName(){
		return name;
	}

	public void setType( int type ) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
	
	public void setRrClass( int rrClass ) {
		this.rrClass = rrClass;
	}
	
	public int getRrClass() {
		return rrClass;
	}
	
	public void setTtl( long ttl ) {
		this.ttl = ttl;
	}
	
	public long getTtl() {
		return ttl;
	}
	
	public int getRdataLength() {
		return rdata.length;
	}
	
	public void setRdata( byte[] buffer, int offset, int length ) {
		// The bytes are copied into a new array, so later changes to the caller's buffer leave the
		// record unchanged.
		rdata = new byte[length];
		
		System.arraycopy(buffer, offset, rdata, 0, length);
	}
	
	public void copyRdata( byte[]buffer, int offset, int length ) {
		// length must be at least the rdata size; exactly rdata.length bytes are copied, whatever
		// length is passed.
		if( length < rdata.length )
			throw new IllegalArgumentException("Buffer is too small for storing rdata");
		System.arraycopy(rdata, 0, buffer, offset, rdata.length);
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name = ").append(name).append("\n");
		sb.append("type = ").append(type).append("\n");
		sb.append("class = ").append(rrClass).append("\n");
		sb.append("ttl = ").append(ttl).append("\n");
		sb.append("rdlength = ").append(rdata.length).append("\n");
		
		return sb.toString();
	}
}
