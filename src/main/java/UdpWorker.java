/*
 * Answers one DNS datagram. The request is decoded and then answered locally from a host entry,
 * refused with NAME_ERROR when the filter rejects it, or forwarded unchanged to the first upstream
 * from a new ephemeral socket. The reply goes back to the client through the server's listening
 * socket, so it comes from the port the client queried. logMessages then records its A records.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Optional;

/**
 * Process UDP Connection
 * 
 */
public class UdpWorker extends AbstractWorker {
	private static final String TAG = "UdpWorker";
	private final byte[] requestBytes;
	private final DatagramSocket replySocket;
	private final SocketAddress clientAddress;
	private final QueryFilter filter;

	/**
	 * Constructor
	 * 
	 * @param config        Server Configuration
	 * @param replySocket   UDP Socket to Reply On
	 * @param clientAddress Remote client address to reply to
	 * @param request       Input Buffer
	 * @param offset        Offset into buffer where data is
	 * @param size          Size of data, starting at offset
	 */
	public UdpWorker(final DnsConfig config, final DatagramSocket replySocket, final SocketAddress clientAddress,
			final byte[] request, final int offset, final int size) {
		super(config);
		// Copies the request so this worker holds its own bytes once it is queued. With offset 0
		// and size 60, it keeps bytes 0 to 59.
		this.requestBytes = new byte[size];
		System.arraycopy(request, offset, this.requestBytes, 0, size);

		this.replySocket = replySocket;
		this.clientAddress = clientAddress;
		this.filter = config.getFilter();
	}

	/**
	 * Process UDP Request
	 */
	@Override
	public void run() {
		DatagramSocket upstreamSocket;
		DatagramPacket requestPacket; // Request made to DNS Server
		DatagramPacket replyPacket; // Reply made to DNS Client

		DnsMessage requestMessage;
		DnsMessage responseMessage;
		byte[] out;
		int bytesWritten;
		byte[] replyBytes;

		Optional<Question> question;
		Optional<DnsConfig.HostEntry> hostEntry;

		upstreamSocket = null;

		try {
			requestMessage = MessageDecoder.decode(this.requestBytes, 0, this.requestBytes.length);
			responseMessage = null;
			question = this.findQuestion(requestMessage);
			if (question.isPresent()) {
				hostEntry = this.getConfig().findHostEntry(question.get().getName());
				if (hostEntry.isPresent()) {
					responseMessage = this.buildAnswerResponse(question.get(), requestMessage.getHeader().getId(),
							hostEntry.get().getName(), hostEntry.get().getIpv4());
				}
			} else {
				if (requestMessage.getQuestions().size() >= 1) {
					// Only the first question of a name with no local entry reaches the filter,
					// along with the client address string and a null group.
					if (!this.filter.allow(clientAddress.toString(), null, requestMessage.getQuestions().get(0).getName())) {
					    responseMessage = this.buildErrorResponse(
					            requestMessage.getQuestions().get(0),
					            requestMessage.getHeader().getId()
					    );					    
					}
				}
			}

			if (null == responseMessage) {
				upstreamSocket = new DatagramSocket();
				// If the upstream does not answer within 2.5 seconds, receive throws
				// SocketTimeoutException. That exception is logged below, and the client gets no
				// reply.
				upstreamSocket.setSoTimeout(2500);
				DnsConfig.ServerAddress serverAddress = this.getConfig().getFirstUpstream();

				InetAddress upstreamHost = InetAddress.getByName(serverAddress.getHost());

				// The original request bytes are relayed, so the client's id and flags reach the
				// upstream unchanged.
				requestPacket = new DatagramPacket(this.requestBytes, this.requestBytes.length, upstreamHost,
						serverAddress.getPort());

				if (AppLog.getInstance().isDebugEnabled()) {
					AppLog.getInstance().debug(TAG, "run", "Sending Client Request, Reading Server Response");
				}

				upstreamSocket.send(requestPacket);

				// A datagram longer than 1024 bytes is cut to that length by receive.
				replyBytes = new byte[1024];
				replyPacket = new DatagramPacket(replyBytes, replyBytes.length);

				upstreamSocket.receive(replyPacket);

				// Reuses the upstream bytes with their received length, addressed to the client.
				replyPacket = new DatagramPacket(replyBytes, replyPacket.getLength(), this.clientAddress);
				responseMessage = MessageDecoder.decode(replyBytes, 0, replyPacket.getLength());
			} else {
				out = new byte[1024];
				bytesWritten = MessageEncoder.encode(responseMessage, out);

				replyPacket = new DatagramPacket(out, bytesWritten, this.clientAddress);
			}

			this.replySocket.send(replyPacket);

			// Logs the client IP only, without the port that the TCP worker's address string
			// includes.
			this.logMessages(replyPacket.getAddress().getHostAddress(), requestMessage, responseMessage);
		} catch (IOException e) {
			if (AppLog.getInstance().isErrorEnabled()) {
				AppLog.getInstance().exception(TAG, "run", e);
			}
		} finally {
			if (null != upstreamSocket) {
				upstreamSocket.close();
			}
		}
	}
}
