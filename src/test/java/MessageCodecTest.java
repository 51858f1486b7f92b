/*
 * Checks the message encoder and decoder without a network. The tests cover a full round trip
 * through a byte array with every header flag and each record kind, compression pointers and
 * malformed input, truncation when the buffer is too small, and the two-byte length prefix used on
 * streams. MessageBuffer must produce the same prefixed bytes that encodeToStream writes.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.SequenceInputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class MessageCodecTest {

	/**
	 * Fills the fields every record needs, with the class fixed at 1; the generic return keeps the
	 * concrete type for its own setters.
	 */
	private static <T extends ResourceRecord> T record(final T rr, final int type, final long ttl) {
		rr.setName("x.test");
		rr.setType(type);
		rr.setRrClass(1);
		rr.setTtl(ttl);
		return rr;
	}

	private static DnsMessage query() {
		DnsMessage message = new DnsMessage();
		Question question = new Question();
		question.setName("www.upstream.test");
		question.setType(1);
		question.setQueryClass(1);
		message.addQuestion(question);
		// 4660 is 0x1234; its two bytes differ, so reading them in the wrong order would give a
		// different id.
		message.getHeader().setId(4660);
		return message;
	}

	@Test
	void roundTripKeepsHeaderAndEveryRecordKind() throws Exception {
		DnsMessage message = query();
		DnsHeader header = message.getHeader();
		header.setResponse();
		header.setOpcode(DnsHeader.Opcode.STATUS);
		header.setAuthoritativeAnswer();
		header.setTruncation();
		header.setRecursionAvailable();
		header.setRcode(DnsHeader.ResponseCode.SERVER_FAILURE);
		// 3000000000 is above Integer.MAX_VALUE but fits the unsigned 32-bit TTL field, so the
		// round trip shows the TTL is not read back as a signed int.
		ARecord a = record(new ARecord(), 1, 3000000000L);
		a.setAddress((Inet4Address) InetAddress.getByName("192.0.2.1"));
		AaaaRecord aaaa = record(new AaaaRecord(), 28, 60);
		aaaa.setAddress((Inet6Address) InetAddress.getByName("2001:db8::1"));
		PtrRecord ptr = record(new PtrRecord(), 12, 60);
		ptr.setPtrName("p.test");
		CnameRecord cname = record(new CnameRecord(), 5, 60);
		cname.setTarget("y.test");
		// Type 16 is built as a plain ResourceRecord with raw rdata: a length byte of 2 followed
		// by the two characters.
		ResourceRecord txt = record(new ResourceRecord(), 16, 60);
		txt.setRdata(new byte[] { 2, 'h', 'i' }, 0, 3);
		message.addAnswer(cname);
		message.addAnswer(a);
		message.addAuthority(ptr);
		message.addAdditional(aaaa);
		message.addAdditional(txt);

		byte[] buffer = new byte[512];
		DnsMessage decoded = MessageDecoder.decode(buffer, 0, MessageEncoder.encode(message, buffer));

		DnsHeader h = decoded.getHeader();
		assertEquals(4660, h.getId());
		// Recursion desired is never set in this test yet is asserted, so a new message or the
		// encoder must turn it on.
		assertTrue(h.isResponse() && h.isAuthoritativeAnswer() && h.isTruncation() && h.isRecursionDesired()
				&& h.isRecursionAvailable());
		assertEquals(DnsHeader.Opcode.STATUS, h.getOpcode());
		assertEquals(DnsHeader.ResponseCode.SERVER_FAILURE, h.getRcode());
		assertEquals("www.upstream.test", decoded.getQuestions().get(0).getName());
		assertEquals("y.test", ((CnameRecord) decoded.getAnswers().get(0)).getTarget());
		ARecord decodedA = (ARecord) decoded.getAnswers().get(1);
		assertEquals(a.getAddress(), decodedA.getAddress());
		assertEquals(3000000000L, decodedA.getTtl());
		assertEquals("p.test", ((PtrRecord) decoded.getAuthorities().get(0)).getPtrName());
		assertEquals(aaaa.getAddress(), ((AaaaRecord) decoded.getAdditionals().get(0)).getAddress());
		ResourceRecord decodedTxt = decoded.getAdditionals().get(1);
		byte[] rdata = new byte[3];
		decodedTxt.copyRdata(rdata, 0, 3);
		assertArrayEquals(new byte[] { 2, 'h', 'i' }, rdata);
		assertEquals("x.test", decodedTxt.getName());
	}

	@Test
	void decodesPointersAndRefusesBadInput() {
		// The header has id 1, 0x80 sets the response flag, and there is one question and one
		// answer; the question is labels 1 'a' and 4 'test' ending in 0, then type 1 and class 1.
		byte[] header = { 0, 1, (byte) 0x80, 0, 0, 1, 0, 1, 0, 0, 0, 0 };
		byte[] question = { 1, 'a', 4, 't', 'e', 's', 't', 0, 0, 1, 0, 1 };
		byte[] answer = { (byte) 0xC0, 0x0C, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 10, 0, 0, 1 };
		byte[] message = new byte[40];
		System.arraycopy(header, 0, message, 0, 12);
		System.arraycopy(question, 0, message, 12, 12);
		System.arraycopy(answer, 0, message, 24, 16);
		assertEquals("a.test", MessageDecoder.decode(message, 0, 40).getAnswers().get(0).getName());

		// A question name that points at itself instead of backwards.
		message[12] = (byte) 0xC0;
		// Offset 12 is the pointer's own position, so following it would never end; the decoder
		// must throw instead.
		message[13] = 0x0C;
		assertThrows(IllegalArgumentException.class, () -> MessageDecoder.decode(message, 0, 40));
		// Eleven bytes cannot hold the 12-byte header.
		assertThrows(IllegalArgumentException.class, () -> MessageDecoder.decode(header, 0, 11));
	}

	@Test
	void encodeIntoSmallBufferReturnsWhatFitsWithTruncation() {
		byte[] buffer = new byte[20];
		int length = MessageEncoder.encode(query(), buffer);
		assertTrue(length >= 12 && length <= 20);
		// The mask keeps the low two bits of header byte 2: 0x02 is the TC flag and 0x01 is RD, so
		// both must be set.
		assertEquals(0x03, buffer[2] & 0x03);
	}

	@Test
	void streamsCarryTheLengthPrefix() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MessageEncoder.encodeToStream(query(), out);
		byte[] wire = out.toByteArray();
		// The first two bytes give the length of the rest, big-endian; this 35-byte query (12
		// header plus 23 question) is written as 0, 35 followed by the 35 bytes.
		assertEquals(wire.length - 2, ((wire[0] & 0xFF) << 8) | (wire[1] & 0xFF));
		assertEquals(4660, MessageDecoder.decodeStream(new ByteArrayInputStream(wire)).getHeader().getId());

		MessageBuffer buffer = new MessageBuffer();
		// The buffer gets the message without its prefix and must add the same prefix back in
		// toWireFormat.
		buffer.write(wire, 2, wire.length - 2);
		assertArrayEquals(wire, buffer.toWireFormat());
		MessageBuffer read = MessageDecoder.readIntoBuffer(new ByteArrayInputStream(wire));
		assertEquals("www.upstream.test", read.toMessage().getQuestions().get(0).getName());

		// The length prefix may arrive one byte at a time; a stream that ends early is an error.
		SequenceInputStream split = new SequenceInputStream(new ByteArrayInputStream(wire, 0, 1),
				new ByteArrayInputStream(wire, 1, wire.length - 1));
		assertEquals(4660, MessageDecoder.decodeStream(split).getHeader().getId());
		// Each input below ends early, in the body or inside the prefix, and both readIntoBuffer
		// and decodeStream must throw EOFException instead of returning a partial message.
		ByteArrayInputStream truncated = new ByteArrayInputStream(wire, 0, wire.length - 1);
		assertThrows(EOFException.class, () -> MessageDecoder.readIntoBuffer(truncated));
		assertThrows(EOFException.class, () -> MessageDecoder.decodeStream(new ByteArrayInputStream(wire, 0, wire.length - 1)));
		assertThrows(EOFException.class, () -> MessageDecoder.decodeStream(new ByteArrayInputStream(wire, 0, 1)));
		assertThrows(EOFException.class, () -> MessageDecoder.readIntoBuffer(new ByteArrayInputStream(wire, 0, 1)));
	}
}
