import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Read a <DnsMessage> from a byte stream.
 * 
 */
public class MessageDecoder {

	private static final Charset asciiCharset;
	static {
		asciiCharset = Charset.forName("ASCII");
	}
	
	private MessageDecoder() {

	}
	
	/**
	 * <p>Read an unsigned 1-byte value from the provided <ByteBuffer>.</p>
	 * @param buffer <ByteBuffer>; the data to be read.
	 * @return int; a Java <int> containing the read value.
	 */
	private static int readUnsignedByte( ByteBuffer buffer ) {
		// Masking returns bytes of 0x80 and above as positive values, e.g. 0xC0 as 192 and not
		// -64.
		return buffer.get() & 0xFF;
	}
	
	/**
	 * <p>Read an unsigned 2-byte value from the provided <ByteBuffer>.</p>
	 * @param buffer <ByteBuffer>; the data to be read.
	 * @return int; a Java <int> containing the read value.
	 */
	private static int readUnsignedShort( ByteBuffer buffer ) {
		// Masking returns 0xFFFF as 65535 and not -1.
		return buffer.getShort() & 0xFFFF;
	}
	
	/**
	 * <p>Read an unsigned 4-byte value from the provided <ByteBuffer>.</p>.
	 * @param buffer <ByteBuffer>; the data to be read.
	 * @return long; a Java <long> containing the read value.
	 */
	private static long readUnsignedInt( ByteBuffer buffer ) {
		return buffer.getInt() & 0xFFFFFFFFL;
	}

	/**
	 * <p>Read a <String> from the provided <ByteBuffer>.</p>
	 * <p>A <String> is a sequence of U8s terminated by a U8 value of 0 or that has
	 * a value greater than 0xBF. A value of 0 indicates the end of the name, in which case the U8
	 * should be discarded. A value greater than 0xBF indicates a pointer to another <String>.
	 * The pointer is formatted with the first two-bits as 1s, and the rest of the U16 as
	 * an address location, this is read as a U16, and masked with 0x3FFF to zero out the first
	 * two bits. In this case, the U8 should not be discarded. Upon encountering a pointer, do
	 * not continue reading the name, instead retrieve the name from given pointer location.
	 * Return the name and continue past the pointer.</p>
	 * @param buffer <ByteBuffer>; the data to be read.
	 * @return <String>; the resulting read <String>
	 */
	private static String readName( ByteBuffer buffer ) {

		StringBuilder sb = new StringBuilder();
		
		// A pointer target must lie before the start of this name. Each jump therefore goes
		// strictly backwards, so a chain of pointers cannot loop.
		int start = buffer.position();
		int x = readUnsignedByte(buffer);
		while( x > 0 ) {
			// A byte with its top two bits set starts a compression pointer. Its 14-bit offset is
			// the low six bits of this byte followed by the next byte, e.g. 0xC0 0x0C points to
			// offset 12.
			if( (x & 0xC0) == 0xC0 ) {
				int link = ((x & 0x3F) << 8) | readUnsignedByte(buffer);
				if( link >= start ) {
					throw new IllegalArgumentException("Name pointer does not refer to an earlier position in the message");
				}
				// The caller's position only moves past the two pointer bytes; it is restored
				// after the target name is read.
				int origPosn = buffer.position();
				buffer.position(link);
				sb.append(readName(buffer)).append(".");
				buffer.position(origPosn);
				// A pointer always ends the name, so no zero byte follows it.
				break;
			} else {
				// Otherwise x is a label length; the labels are joined with dots.
				byte[] name = new byte[x];
				buffer.get(name);
				sb.append(new String(name, asciiCharset)).append(".");
				x = readUnsignedByte(buffer);
			}
		}
		
		// Drops the trailing dot; Math.max keeps a name with no labels from giving a negative
		// index.
		return sb.substring(0, Math.max(sb.length() - 1, 0));
	}
	
	/**
	 * <p>Read a <DnsHeader> from the provided <ByteBuffer>.</p>
	 * @param buffer <ByteBuffer>; the data to be read.
	 * @param header <DnsHeader>; the <DnsHeader> to be populated.
	 */
	private static void readHeader( ByteBuffer buffer, DnsHeader header ) {
		if( buffer == null ) {
			throw new IllegalArgumentException("Buffer is null");
		}
		
		if( header == null ) {
			throw new IllegalArgumentException("Header is null");
		}
		
		// A header is always 12 bytes: the id, two flag bytes and four 16-bit counts.
		if( buffer.remaining() < 12 ) {
			throw new IllegalArgumentException("Insuffecient Space in Buffer to contain a DNS Header");
		}
		
		header.setId(readUnsignedShort(buffer));
		int byteA = readUnsignedByte(buffer);
		int byteB = readUnsignedByte(buffer);
		
		// Flag byte A holds QR in bit 7, then the opcode, AA, TC and RD. Byte B holds RA in bit 7
		// and the response code in its low four bits.
		if( (byteA & 0x80) == 0x80 ) {
			header.setResponse();
		} else {
			header.setQuery();
		}
		
		header.setOpcode( DnsHeader.Opcode.fromCode((byteA & 0x78) >> 3) );
		
		if( (byteA & 0x04) == 0x04 ) {
			header.setAuthoritativeAnswer();
		} else {
			header.clearAuthoritativeAnswer();
		}
		
		if( (byteA & 0x02) == 0x02 ) {
			header.setTruncation();
		} else {
			header.clearTruncation();
		}
		
		if( (byteA & 0x01) == 0x01 ) {
			header.setRecursionDesired();
		} else {
			header.clearRecursionDesired();
		}
		
		if( (byteB & 0x80) == 0x80 ) {
			header.setRecursionAvailable();
		} else {
			header.clearRecursionAvailable();
		}
		header.setRcode( DnsHeader.ResponseCode.fromCode(byteB & 0x0F) );
		
		// These counts decide how many entries decode reads from each section.
		header.setQdcount(readUnsignedShort(buffer));
		header.setAncount(readUnsignedShort(buffer));
		header.setNscount(readUnsignedShort(buffer));
		header.setArcount(readUnsignedShort(buffer));
	}
	
	private static Question readQuestion( ByteBuffer buffer ) {
		Question question = new Question();
		
		question.setName(readName(buffer));
		question.setType(readUnsignedShort(buffer));
		question.setQueryClass(readUnsignedShort(buffer));
		
		return question;
	}
	
	/**
	 * The fixed fields are read before rdata, so rdlength is known when the type is not one of the
	 * modelled ones.
	 */
	private static ResourceRecord readResourceRecord( ByteBuffer buffer ) {
		String name = readName(buffer);
		int type = readUnsignedShort(buffer);
		int rrClass = readUnsignedShort(buffer);
		long ttl = readUnsignedInt(buffer);
		int rdlength = readUnsignedShort(buffer);
		
		ResourceRecord rr;
		switch( ResourceRecord.RecordType.fromCode(type) ) {
		case A:
			rr = readARecord(buffer);
			break;
		case AAAA:
			rr = readAaaaRecord(buffer);
			break;
		case PTR:
			rr = readPtrRecord(buffer);
			break;
		case CNAME:
			rr = readCnameRecord(buffer);
			break;
		// Types that fromCode maps to NONE keep their rdata as raw bytes of the stated length.
		default:
			rr = new ResourceRecord();
			byte[] rdata = new byte[rdlength];
			buffer.get(rdata);
			rr.setRdata(rdata, 0, rdlength);
			break;
		}
		
		// The common fields are set after the reader creates the subtype object.
		rr.setName(name);
		rr.setRrClass(rrClass);
		rr.setTtl(ttl);
		rr.setType(type);
		
		return rr;
	}
	
	private static ResourceRecord readARecord( ByteBuffer buffer ) {
		try {
			byte[] addr = new byte[4];
			buffer.get(addr);
			
			ARecord rr = new ARecord();
			rr.setAddress( (Inet4Address)Inet4Address.getByAddress(addr) );
			
			return rr;
		} catch( UnknownHostException e ) {
			throw new RuntimeException(e);
		}
	}
	
	private static ResourceRecord readAaaaRecord( ByteBuffer buffer ) {
		try {
			byte[] addr = new byte[16];
			buffer.get(addr);
			
			AaaaRecord rr = new AaaaRecord();
			rr.setAddress( (Inet6Address)Inet6Address.getByAddress(addr) );
			
			return rr;
		} catch( UnknownHostException e ) {
			throw new RuntimeException(e);
		}
	}
	
	private static ResourceRecord readPtrRecord( ByteBuffer buffer ) {
		PtrRecord rr = new PtrRecord();
		rr.setPtrName(readName(buffer));
		
		return rr;
	}
	
	private static ResourceRecord readCnameRecord( ByteBuffer buffer ) {
		CnameRecord rr = new CnameRecord();
		rr.setTarget(readName(buffer));
		
		return rr;
	}
	
	/**
	 * Sections must be read in wire order, since each read continues where the last one stopped in
	 * the same buffer.
	 */
	public static DnsMessage decode( byte[] buffer, int offset, int len ) {

		DnsMessage message = new DnsMessage();
		
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, offset, len);
		readHeader(byteBuffer, message.getHeader());
		
		for( int i = 0; i < message.getHeader().getQdcount(); ++i ) {
			message.addQuestion(readQuestion(byteBuffer));
		}
		
		for( int i = 0; i < message.getHeader().getAncount(); ++i ) {
			message.addAnswer(readResourceRecord(byteBuffer));
		}
		
		for( int i = 0; i < message.getHeader().getNscount(); ++i ) {
			message.addAuthority(readResourceRecord(byteBuffer));
		}
		
		for( int i = 0; i < message.getHeader().getArcount(); ++i ) {
			message.addAdditional(readResourceRecord(byteBuffer));
		}
		
		return message;
	}
	
	/**
	 * <p>A utility method to deserialize a DNS Message from the given <InputStream>,
	 * length prefixing is assumed.</p> 
	 * @param is <InputStream>; the <InputStream> to read from.
	 * @return <DnsMessage>; the deserialized message.
	 * @throws IOException
	 */
	public static DnsMessage decodeStream( InputStream is ) throws IOException {
		if( AppLog.getInstance().isDebugEnabled() )
			AppLog.getInstance().debug("MessageDecoder", "decode", "Reading length from stream");
		// The stream carries a two-byte big-endian length before each message.
		byte[] intBuffer = new byte[2];
		new DataInputStream(is).readFully(intBuffer);
		int length = readUnsignedShort(ByteBuffer.wrap(intBuffer));
		if( AppLog.getInstance().isDebugEnabled() )
			AppLog.getInstance().debug("MessageDecoder", "decode", String.format("Length = %d, now read it all!", length));
		
		byte[] buffer = new byte[length];
		
		int soFar = 0;
		int read = 0;
		// One read may return fewer bytes than asked, so it repeats until the length is reached; a
		// stream that ends first throws EOFException.
		while( soFar < length ) {
			read = is.read(buffer, soFar, length - soFar);
			if( read < 0 )
				throw new EOFException("Stream ended before the message was read");
			soFar += read;
			if( AppLog.getInstance().isDebugEnabled() )
				AppLog.getInstance().debug("MessageDecoder", "decode", String.format("Read %d bytes, %d left to go", read, length - soFar));
		}
		
		return decode(buffer, 0, soFar);
	}
	
	/**
	 * Uses the same framing as decodeStream but keeps the raw bytes in a MessageBuffer instead of
	 * decoding them.
	 */
	public static MessageBuffer readIntoBuffer( InputStream is ) throws IOException {
		if( AppLog.getInstance().isDebugEnabled() )
			AppLog.getInstance().debug("MessageDecoder", "decodeb", "Reading length from stream");
		byte[] intBuffer = new byte[2];
		new DataInputStream(is).readFully(intBuffer);
		int length = readUnsignedShort(ByteBuffer.wrap(intBuffer));
		if( AppLog.getInstance().isDebugEnabled() )
			AppLog.getInstance().debug("MessageDecoder", "decodeb", String.format("Length = %d, now read it all!", length));
		
		byte[] buffer = new byte[length];
		MessageBuffer messageBuffer = new MessageBuffer();
		
		int soFar = 0;
		int read = 0;
		while( soFar < length ) {
			read = is.read(buffer, soFar, length - soFar);
			if( read < 0 )
				throw new EOFException("Stream ended before the message was read");
			soFar += read;
			if( AppLog.getInstance().isDebugEnabled() )
				AppLog.getInstance().debug("MessageDecoder", "decodeb", String.format("Read %d bytes, %d left to go", read, length - soFar));
		}
		
		messageBuffer.write(buffer, 0, length);
		
		return messageBuffer;
	}
}
