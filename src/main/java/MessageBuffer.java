/*
 * Collects raw message bytes in a growable array, and length counts the valid bytes at the front.
 * Bytes past length are spare capacity. The valid bytes can be copied out unchanged, copied with a
 * two-byte length prefix for stream transport, or decoded into a DnsMessage.
 */
import java.nio.ByteBuffer;

/**
 * A wrapper class around a byte[] array that can be used to store 
 * and convert DNS messages to and from the wire format.
 */
public class MessageBuffer {

	private byte[] buffer;
	private int length;
	
	public MessageBuffer() {
		buffer = new byte[4096];
		length = 0;
	}
	
	public void write( byte[] otherBuffer, int offset, int len ) {
		// Grows only when the new total exceeds capacity. For example, holding 4096 bytes and
		// writing 10 more needs 4106, so the array becomes 4106*2+1 = 8213 bytes.
		if( buffer.length < length + len )
			ensureCapacity(length + len); 
		
		System.arraycopy(otherBuffer, offset, buffer, length, len);
		length += len;
	}
	
	private void ensureCapacity( int capacity ) {
		byte[] newBuffer = new byte[Math.min((capacity * 2) + 1, Integer.MAX_VALUE)];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		
		buffer = newBuffer;
	}
	
	public byte[] toByteArray() {
		byte[] retval = new byte[length];
		System.arraycopy(buffer, 0, retval, 0, length);
		
		return retval;
	}
	
	public byte[] toWireFormat() {
		byte[] intBuffer = new byte[2];
		
		MessageEncoder.writeUnsignedShort(ByteBuffer.wrap(intBuffer), length);
		
		// The result is the big-endian prefix followed by the payload; 30 bytes give a 32-byte
		// array that starts 0x00 0x1E.
		byte[] retval = new byte[length + 2];
		System.arraycopy(intBuffer, 0, retval, 0, 2);
		System.arraycopy(buffer, 0, retval, 2, length);
		
		return retval; 
	}
	
	public DnsMessage toMessage() {
		// Passes only the valid bytes, so the spare capacity is never parsed.
		return MessageDecoder.decode(buffer, 0, length);
	}
}
