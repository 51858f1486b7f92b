/*
 * Handles one DNS request on an accepted TCP connection and then closes it. The request is
 * answered locally when findQuestion finds an A question with a host entry. It is refused with
 * NAME_ERROR when the filter rejects the first question. Otherwise it is relayed unchanged to the
 * first upstream over a new TCP connection, and the upstream's reply is copied back.
 */
import java.io.IOException;
import java.net.Socket;
import java.util.Optional;

/**
 * Processes TCP Connection
 * 
 */
public class TcpWorker extends AbstractWorker {
	private static final String TAG = "TcpWorker";
	private final Socket socket;
	private final QueryFilter filter;

	public TcpWorker(final DnsConfig config, final Socket socket) {
		super(config);
		this.socket = socket;
		this.filter = config.getFilter();
	}

	/**
	 * Process Inbound Connection and Reply
	 */
	@Override
	public void run() {
		MessageBuffer requestBuffer;
		MessageBuffer responseBuffer;

		DnsMessage requestMessage;
		DnsMessage responseMessage;
		Socket upstreamSocket;
		Optional<Question> question;
		Optional<DnsConfig.HostEntry> hostEntry;
		byte[] requestData;
		byte[] replyData;
		byte[] replyBuffer;

		upstreamSocket = null;
		try {
			if (AppLog.getInstance().isDebugEnabled()) {
				AppLog.getInstance().debug(TAG, "run", "Reading Client Request");
			}
			requestBuffer = MessageDecoder.readIntoBuffer(this.socket.getInputStream());
			requestMessage = requestBuffer.toMessage();
			responseMessage = null;

			question = this.findQuestion(requestMessage);
			if (question.isPresent()) {
				// findQuestion already checked that this entry exists; the lookup is repeated to
				// fetch the entry itself.
				hostEntry = this.getConfig().findHostEntry(question.get().getName());
				if (hostEntry.isPresent()) {
					responseMessage = this.buildAnswerResponse(question.get(), requestMessage.getHeader().getId(),
							hostEntry.get().getName(), hostEntry.get().getIpv4());
				}
			} else {
				// The filter only sees names that have no local entry, and only the first
				// question. It receives the string form of the remote socket address and a null
				// group.
				if (requestMessage.getQuestions().size() >= 1) {
					if (!this.filter.allow(this.socket.getRemoteSocketAddress().toString(), null,  requestMessage.getQuestions().get(0).getName())) {
	                    responseMessage = this.buildErrorResponse(
	                            requestMessage.getQuestions().get(0),
	                            requestMessage.getHeader().getId()
	                    );				    
				    }
				}
			}

			if (responseMessage == null) {
				if (AppLog.getInstance().isDebugEnabled()) {
					AppLog.getInstance().debug(TAG, "run", "Sending Client Request, Reading Server Response");
				}

				requestData = requestBuffer.toWireFormat();
				// Requires at least one upstream, since getFirstUpstream returns null on an empty
				// list. One new connection is opened per request.
				upstreamSocket = new Socket(this.getConfig().getFirstUpstream().getHost(),
						this.getConfig().getFirstUpstream().getPort());
				upstreamSocket.getOutputStream().write(requestData);

				// The upstream reply is read in full before the client gets anything. It is
				// decoded only so that logMessages can read its answers.
				responseBuffer = MessageDecoder.readIntoBuffer(upstreamSocket.getInputStream());
				upstreamSocket.close();

				if (AppLog.getInstance().isDebugEnabled()) {
					AppLog.getInstance().debug(TAG, "run", "Sending ServerResponse");
				}

				replyData = responseBuffer.toWireFormat();
				responseMessage = responseBuffer.toMessage();

			} else {
				// Local replies are encoded into a 1024-byte scratch array, and only the first
				// bytesWritten bytes are copied into the buffer that produces the wire form.
				replyBuffer = new byte[1024];
				int bytesWritten = MessageEncoder.encode(responseMessage, replyBuffer);

				responseBuffer = new MessageBuffer();
				responseBuffer.write(replyBuffer, 0, bytesWritten);

				replyData = responseBuffer.toWireFormat();
			}

			this.socket.getOutputStream().write(replyData);
			this.logMessages(this.socket.getRemoteSocketAddress().toString(), requestMessage, responseMessage);
		} catch (IOException e) {
			if (AppLog.getInstance().isErrorEnabled()) {
				AppLog.getInstance().exception(TAG, "run", e);
			}
		} finally {
			try {
				if (upstreamSocket != null) {
					upstreamSocket.close();
				}
				this.socket.close();
			} catch (IOException e) {
				if (AppLog.getInstance().isErrorEnabled()) {
					AppLog.getInstance().exception(TAG, "run", e);
				}
			}
		}
	}
}
