import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Serializes a <DnsMessage> to a byte array buffer.
 * 
 */
public class MessageEncoder {

	private static final Charset asciiCharset;
	static {
		asciiCharset = Charset.forName("ASCII");
	}
	
	private MessageEncoder( ) {
		
	}
	
	/**
	 * <p>Writes an unsigned 1 byte value to the given <ByteBuffer>.</p>
	 * @param buffer <ByteBuffer>; the buffer to write to.
	 * @param value int; the value to be written.
	 */
	private static void writeUnsignedByte( ByteBuffer buffer, int value ) {
		buffer.put( (byte)(value & 0xFF) );
	}
	
	/**
	 * <p>Writes an unsigned 2 byte value to the given <ByteBuffer>.</p>
	 * @param buffer <ByteBuffer>; the buffer to write to.
	 * @param value int; the value to be written.
	 */
	public static void writeUnsignedShort( ByteBuffer buffer, int value ) {
		// Only the low 16 bits are kept, so values from 0 to 65535 round-trip through
		// readUnsignedShort.
		buffer.putShort( (short)(value & 0xFFFF) );
	}
	
	/**
	 * <p>Write an unsigned 4 byte value to the given <ByteBuffer>.</p>
	 * @param buffer <ByteBuffer>; the buffer to write to.
	 * @param value long; the value to be written.
	 */
	private static void writeUnsignedInt( ByteBuffer buffer, long value ) {
		buffer.putInt( (int)(value & 0xFFFFFFFF) );
	}
	
	/**
	 * <p>Writes a <String> to the given <ByteBuffer>.</p>
	 * @param buffer <ByteBuffer>; the buffer to write to.
	 * @param name <String>; the value to be written.
	 */
	private static void writeName( ByteBuffer buffer, String name ) {
		String[] labels = name.split("\\.");
		for( String label : labels ) {
			byte[] bytes = label.getBytes(asciiCharset);
			// writeUnsignedByte keeps only the low eight bits of the label length.
			writeUnsignedByte(buffer,bytes.length);
			buffer.put(bytes);
		}
		
		buffer.put((byte)0);
	}
	
	/**
	 * <p>Writes a <DnsHeader> to the given <ByteBuffer>.</p>
	 * @param buffer <ByteBuffer>; the buffer to write to.
	 * @param header <DnsHeader>; the header to be written.
	 */
	private static void writeHeader( ByteBuffer buffer, DnsHeader header ) {
		int byteA = 0;
		int byteB = 0;
		
		if( !header.isQuery() ) {
			byteA |= 0x80;
		}
		
		// The four-bit opcode goes into bits 3 to 6, e.g. opcode 2 gives 0x10.
		byteA |= ((header.getOpcode().getCode() & 0x0F) << 3);
		
		if( header.isAuthoritativeAnswer() ) {
			byteA |= 0x04;
		}
		
		if( header.isTruncation() ) {
			byteA |= 0x02;
		}
		
		if( header.isRecursionDesired() ) {
			byteA |= 0x01;
		}
		
		if( header.isRecursionAvailable() ) {
			byteB |= 0x80;
		}
		
		byteB |= (header.getRcode().getCode() & 0x0F);
		
		// The field order must match readHeader: id, flag byte A, flag byte B, then the question,
		// answer, authority and additional counts.
		writeUnsignedShort(buffer, header.getId());
		writeUnsignedByte(buffer, byteA);
		writeUnsignedByte(buffer, byteB);
		writeUnsignedShort(buffer, header.getQdcount());
		writeUnsignedShort(buffer, header.getAncount());
		writeUnsignedShort(buffer, header.getNscount());
		writeUnsignedShort(buffer, header.getArcount());
	}
	
	/**
	 * <p>Writes a <Question> to the given <ByteBuffer>.</p>
	 * @param buffer <ByteBuffer>; the buffer to write to.
	 * @param question <Question>; the question to be written.
	 */
	private static void writeQuestion( ByteBuffer buffer, Question question ) {
		writeName(buffer, question.getName());
		writeUnsignedShort(buffer, question.getType());
		writeUnsignedShort(buffer, question.getQueryClass());
	}
	
	/**
	 * <p>Writes a <ResourceRecord> to the given <ByteBuffer>.</p>
	 * @param buffer <ByteBuffer>; the buffer to write to.
	 * @param rr <ResourceRecord>; the resource record to be written.
	 */
	private static void writeResourceRecord( ByteBuffer buffer, ResourceRecord rr ) {
		writeName(buffer, rr.getName());
		writeUnsignedShort(buffer, rr.getType());
		writeUnsignedShort(buffer, rr.getRrClass());
		writeUnsignedInt(buffer, rr.getTtl());
		
		// Known record types write their own rdlength and rdata; any other record writes its
		// stored raw rdata.
		if( rr instanceof ARecord ) {
			writeARecord( buffer, (ARecord)rr );
		} else if( rr instanceof AaaaRecord ) {
			writeAaaaRecord( buffer, (AaaaRecord)rr ) ;
		} else if( rr instanceof PtrRecord ) {
			writePtrRecord( buffer, (PtrRecord)rr );
		} else if( rr instanceof CnameRecord ) {
			writeCnameRecord( buffer, (CnameRecord)rr );
		} else {
			writeUnsignedShort(buffer, rr.getRdataLength());
			byte[] rdata = new byte[rr.getRdataLength()];
			rr.copyRdata(rdata, 0, rdata.length);
			buffer.put(rdata);
		}
	}
	
	/**
	 * <p>Writes an <ARecord> to the given <ByteBuffer>.</p>
	 * @param buffer <ByteBuffer>; the buffer to write to.
	 * @param rr <ARecord>; the resource record to be written.
	 */
	private static void writeARecord( ByteBuffer buffer, ARecord rr ) {
		// An IPv4 address is always 4 bytes.
		writeUnsignedShort(buffer, 4);
		buffer.put(rr.getAddress().getAddress());
	}
	
	/**
	 * <p>Writes an <AaaaRecord> to the given <ByteBuffer>.</p>
	 * @param buffer <ByteBuffer>; the buffer to write to.
	 * @param rr <AaaaRecord>; the resource record to be written.
	 */
	private static void writeAaaaRecord( ByteBuffer buffer, AaaaRecord rr ) {
		// An IPv6 address is always 16 bytes.
		writeUnsignedShort(buffer, 16);
		buffer.put(rr.getAddress().getAddress());
	}
	
	/**
	 * <p>Writes an <PtrRecord> to the given <ByteBuffer>.</p>
	 * @param buffer <ByteBuffer>; the buffer to write to.
	 * @param rr <PtrRecord>; the resource record to be written.
	 */
	private static void writePtrRecord( ByteBuffer buffer, PtrRecord rr ) {
		writeNameRdata(buffer, rr.getPtrName());
	}
	
	/**
	 * <p>Writes an <CnameRecord> to the given <ByteBuffer>.</p>
	 * @param buffer <ByteBuffer>; the buffer to write to.
	 * @param rr <CnameRecord>; the resource record to be written.
	 */
	private static void writeCnameRecord( ByteBuffer buffer, CnameRecord rr ) {
		writeNameRdata(buffer, rr.getTarget());
	}
	
	/**
	 * <p>Writes a name as rdata: its RDLENGTH, filled in once the name is written, then the name.</p>
	 * @param buffer <ByteBuffer>; the buffer to write to.
	 * @param name <String>; the name to be written.
	 */
	private static void writeNameRdata( ByteBuffer buffer, String name ) {
		int start = buffer.position();
		writeUnsignedShort(buffer, 0);
		writeName(buffer, name);
		buffer.putShort(start, (short)(buffer.position() - start - 2));
	}
	
	/**
	 * <p>Writes a <DnsMessage> to the given byte array in wire format.</p>
	 * @param message <DnsMessage>; the message to be written.
	 * @param buffer byte[]; the buffer to write to.
	 * @return int; the number of bytes written to the buffer.
	 */
	public static int encode( DnsMessage message, byte[] buffer ) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
		try {
			// Counts are taken from the list sizes so they always match the entries that follow,
			// whatever was set on the header before.
			message.getHeader().setQdcount( message.getQuestions().size() );
			message.getHeader().setAncount( message.getAnswers().size() );
			message.getHeader().setNscount( message.getAuthorities().size() );
			message.getHeader().setArcount( message.getAdditionals().size() );
			writeHeader(byteBuffer, message.getHeader());

			for( Question q : message.getQuestions() ) {
				writeQuestion(byteBuffer, q);
			}

			for( ResourceRecord rr : message.getAnswers() ) {
				writeResourceRecord(byteBuffer, rr);
			}

			for( ResourceRecord rr : message.getAuthorities() ) {
				writeResourceRecord(byteBuffer, rr);
			}
			
			for( ResourceRecord rr : message.getAdditionals() ) {
				writeResourceRecord(byteBuffer, rr);
			}
			
			return byteBuffer.position();
		} catch( BufferOverflowException e ) {
			
			// When the buffer fills, the bytes written so far are returned and the TC bit (0x02 in
			// byte 2) is set in the header.
			int length = byteBuffer.position();
			
			// set the truncation flag in the already written header
			byteBuffer.position(2);
			// The flag byte is read back so the other flags in it are kept.
			int byteA = (byteBuffer.get() & 0xFF) | 0x02;
			
			byteBuffer.position(2);
			writeUnsignedByte(byteBuffer, byteA);
			
			return length;
		}
	}
	
	/**
	 * <p>A utility method to serialize a DNS Message onto the given <OutputStream>,
	 * length prefixing will be used.</p> 
	 * @param message <DnsMessage>; to be serialized.
	 * @param os <OutputStream>; to be written to.
	 * @throws IOException
	 */
	public static void encodeToStream( DnsMessage message, OutputStream os ) throws IOException {
		// Messages are encoded into 4096 bytes, so a larger one comes back marked truncated. The
		// prefix uses the same two-byte big-endian framing that decodeStream reads.
		byte[] buffer = new byte[4096];
		int length = encode(message, buffer);
		
		byte[] intBuffer = new byte[2];
		writeUnsignedShort(ByteBuffer.wrap(intBuffer), length);
		
		os.write(intBuffer);
		os.write(buffer, 0, length);
	}
}
