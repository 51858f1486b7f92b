/*
 * Starts one DnsSystem for the whole class, with a host entry for Local.Test, a filter that
 * rejects blocked.test and a log consumer. It then checks end to end, over both UDP and TCP, that
 * host entries are answered locally in any letter case, other names go to dnsmasq, filtered names
 * get an authoritative NAME_ERROR, and A answers are logged. The tests share static state: the
 * logged and filtered queues are filled by the server and cleared by the tests that read them, and
 * the restart test stops and starts the same system.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the DNS System on free loopback ports, with dnsmasq from stubs/dnsmasq.conf as its upstream.
 */
class DnsSystemTest {
	/**
	 * Named values for the tcp flag taken by ask and assertForwarded.
	 */
	private static final boolean UDP = false;
	private static final boolean TCP = true;
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	/**
	 * Each query takes the next id above 100, so every query in a run has its own id for the reply
	 * check in ask.
	 */
	private static final AtomicInteger ids = new AtomicInteger(100);
	/**
	 * A blocking queue, so logsEachAAnswer can wait for an entry that arrives after the reply.
	 */
	private static final BlockingQueue<QueryLogRecord> logged = new LinkedBlockingQueue<>();
	/**
	 * Every name the filter is asked about is added here, which lets a test tell whether the
	 * filter was consulted at all.
	 */
	private static final Queue<String> filtered = new ConcurrentLinkedQueue<>();
	private static Process upstream;
	private static int upstreamPort;
	private static int udpPort;
	private static int tcpPort;

	@BeforeAll
	static void start() throws Exception {
		upstreamPort = freePort();
		udpPort = freePort();
		tcpPort = freePort();
		upstream = new ProcessBuilder("dnsmasq", "--conf-file=stubs/dnsmasq.conf", "--port=" + upstreamPort).inheritIO()
				.start();
		// Waits up to about five seconds (50 tries, 100 ms apart) for dnsmasq to accept TCP
		// connections before the server starts against it; the 50th failure is rethrown.
		for (int tries = 1; ; tries++) {
			try (Socket socket = new Socket(LOOPBACK, upstreamPort)) {
				break;
			} catch (ConnectException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		DnsSystem.startup(config(udpPort, tcpPort));
	}

	@AfterAll
	static void stop() {
		DnsSystem.shutdown();
		upstream.destroy();
	}

	/**
	 * Binding to port 0 lets the OS choose an unused port; the socket is closed on return and only
	 * the number is kept.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The restart test passes 0 for tcp and then expects nothing to be listening on the old TCP
	 * port.
	 */
	private static DnsConfig config(final int udp, final int tcp) {
		return DnsConfigBuilder.create().withUdpPort(udp).withTcpPort(tcp).withUpstream("127.0.0.1", upstreamPort)
				.withHostEntry("Local.Test", "10.1.2.3").withLogConsumer(logged::add)
				.withFilter((clientAddress, group, domainName) -> {
					filtered.add(domainName);
					// The comparison is case-sensitive, and a false result is what produces the
					// NAME_ERROR replies that assertRefused checks.
					return !domainName.equals("blocked.test");
				}).build();
	}

	/**
	 * Sends a query with a new id, again while the server starts, and checks that the reply has it.
	 */
	private static DnsMessage ask(final boolean tcp, final String name, final int type) throws Exception {
		DnsMessage query = new DnsMessage();
		Question question = new Question();
		question.setName(name);
		question.setType(type);
		question.setQueryClass(1);
		query.addQuestion(question);
		query.getHeader().setId(ids.incrementAndGet());
		// Up to ten attempts 200 ms apart: an IOException, such as a UDP receive timeout or a
		// refused TCP connect while the server is still binding, is retried, but an id mismatch is
		// an assertion failure and is not retried.
		for (int tries = 1; ; tries++) {
			try {
				DnsMessage reply = tcp ? tcp(query) : udp(query);
				assertEquals(query.getHeader().getId(), reply.getHeader().getId());
				return reply;
			} catch (IOException e) {
				if (tries == 10) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	private static DnsMessage udp(final DnsMessage query) throws IOException {
		// One buffer holds the encoded query and is then reused for the reply; decode reads only
		// reply.getLength() bytes of it.
		byte[] buffer = new byte[1024];
		try (DatagramSocket socket = new DatagramSocket()) {
			// Without a timeout a dropped datagram would block receive forever; the
			// SocketTimeoutException thrown after one second is an IOException, so ask retries it.
			socket.setSoTimeout(1000);
			socket.send(new DatagramPacket(buffer, MessageEncoder.encode(query, buffer), LOOPBACK, udpPort));
			DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
			socket.receive(reply);
			return MessageDecoder.decode(buffer, 0, reply.getLength());
		}
	}

	private static DnsMessage tcp(final DnsMessage query) throws IOException {
		try (Socket socket = new Socket(LOOPBACK, tcpPort)) {
			MessageEncoder.encodeToStream(query, socket.getOutputStream());
			return MessageDecoder.decodeStream(socket.getInputStream());
		}
	}

	private static void assertLocalAnswer(final DnsMessage reply) {
		assertTrue(reply.getHeader().isResponse() && reply.getHeader().isAuthoritativeAnswer());
		assertEquals(1, reply.getAnswers().size());
		ARecord answer = (ARecord) reply.getAnswers().get(0);
		assertEquals("10.1.2.3", answer.getAddress().getHostAddress());
		assertEquals(300L, answer.getTtl());
	}

	private static void assertForwarded(final boolean tcp) throws Exception {
		// Type 1 is A and 28 is AAAA; dnsmasq's reply for the alias must carry the CNAME first and
		// its A record second.
		DnsMessage alias = ask(tcp, "alias.upstream.test", 1);
		assertEquals("www.upstream.test", ((CnameRecord) alias.getAnswers().get(0)).getTarget());
		assertEquals("192.0.2.10", ((ARecord) alias.getAnswers().get(1)).getAddress().getHostAddress());
		// The host entry is IPv4 only, so this AAAA address can only come from dnsmasq.
		DnsMessage ipv6 = ask(tcp, "local.test", 28);
		assertEquals(InetAddress.getByName("2001:db8::5"), ((AaaaRecord) ipv6.getAnswers().get(0)).getAddress());
	}

	private static void assertRefused(final DnsMessage reply) {
		assertTrue(reply.getHeader().isAuthoritativeAnswer());
		assertEquals(DnsHeader.ResponseCode.NAME_ERROR, reply.getHeader().getRcode());
		assertEquals(0, reply.getAnswers().size());
	}

	@Test
	void answersHostEntryOverUdp() throws Exception {
		assertLocalAnswer(ask(UDP, "LOCAL.test", 1));
	}

	@Test
	void answersHostEntryOverTcp() throws Exception {
		assertLocalAnswer(ask(TCP, "local.TEST", 1));
	}

	@Test
	void forwardsOtherQueriesOverUdp() throws Exception {
		assertForwarded(UDP);
	}

	@Test
	void forwardsOtherQueriesOverTcp() throws Exception {
		assertForwarded(TCP);
	}

	@Test
	void refusesFilteredNamesButNotHostEntries() throws Exception {
		assertRefused(ask(UDP, "blocked.test", 1));
		assertRefused(ask(TCP, "blocked.test", 1));
		// Once the queue is cleared, host-entry queries over both transports must leave it empty,
		// which shows they are answered without calling the filter.
		filtered.clear();
		ask(UDP, "local.test", 1);
		ask(TCP, "local.test", 1);
		assertTrue(filtered.isEmpty());
	}

	@Test
	void logsEachAAnswer() throws Exception {
		logged.clear();
		ask(UDP, "local.test", 1);
		QueryLogRecord local = logged.poll(5, TimeUnit.SECONDS);
		assertEquals("local.test 10.1.2.3 300 127.0.0.1", local.getRequestedDomain() + " " + local.getResolvedIp() + " "
				+ local.getTtl() + " " + local.getSourceIp());
		ask(TCP, "alias.upstream.test", 1);
		QueryLogRecord forwarded = logged.poll(5, TimeUnit.SECONDS);
		// For the alias, the logged IP is the A record behind the CNAME, with dnsmasq's TTL of
		// 600.
		assertEquals("alias.upstream.test 192.0.2.10 600", forwarded.getRequestedDomain() + " "
				+ forwarded.getResolvedIp() + " " + forwarded.getTtl());
		assertTrue(forwarded.getSourceIp().contains("127.0.0.1"));
	}

	@Test
	void stopsReleasesPortsAndStartsAgain() throws Exception {
		DnsSystem.shutdown();
		// Binding both ports right after shutdown throws if the server still holds either one.
		new DatagramSocket(udpPort).close();
		new ServerSocket(tcpPort).close();

		DnsSystem.startup(config(udpPort, 0));
		assertLocalAnswer(ask(UDP, "local.test", 1));
		assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, tcpPort));

		DnsSystem.shutdown();
		// Restores the original ports, so the other tests still find the server where the static
		// fields say.
		DnsSystem.startup(config(udpPort, tcpPort));
		assertLocalAnswer(ask(TCP, "local.test", 1));
	}

	@Test
	void dropsTooShortDatagram() throws Exception {
		// A first answer shows the server is up, so the silence below is not just a slow start.
		assertLocalAnswer(ask(UDP, "local.test", 1));
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(1000);
			// Five bytes are fewer than the 12-byte DNS header; no reply may come back, and the
			// query after this shows the server kept serving.
			socket.send(new DatagramPacket(new byte[5], 5, LOOPBACK, udpPort));
			assertThrows(SocketTimeoutException.class, () -> socket.receive(new DatagramPacket(new byte[512], 512)));
		}
		assertLocalAnswer(ask(UDP, "local.test", 1));
	}
}
