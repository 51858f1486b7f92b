/*
 * Shared request handling for TcpWorker and UdpWorker, which call these from run in this order:
 * findQuestion picks a question that has a local host entry, buildAnswerResponse or
 * buildErrorResponse makes a local reply, and logMessages reports the reply's A records to the
 * configured log consumer. The only state is the DnsConfig given to the constructor.
 */
import java.net.Inet4Address;
import java.util.Optional;

/**
 * Worker Base Class
 * 
 */
public abstract class AbstractWorker implements Runnable {
	private static final String TAG = "AbstrctWorker";
	private final DnsConfig config;

	public AbstractWorker(final DnsConfig config) {
		this.config = config;
	}

	public final DnsConfig getConfig() {
		return config;
	}

	/**
	 * Builds one log record per A record in the response, each tagged with the first question's
	 * name. A reply with no A records logs nothing, and a request with no questions logs an empty
	 * domain name.
	 */
	public final void logMessages(final String clientAddress, final DnsMessage request, final DnsMessage response) {
		String requestedDomainName;
		QueryLogRecord logRecord;
		ARecord aRecord;

		if (AppLog.getInstance().isDebugEnabled()) {
			AppLog.getInstance().debug(TAG, "processMessages", "Processing Messages for Log");
		}

		requestedDomainName = "";
		if (request.getQuestions().size() >= 1) {
			requestedDomainName = request.getQuestions().get(0).getName();
		}

		for (ResourceRecord resourceRecord : response.getAnswers()) {
			if (resourceRecord instanceof ARecord) {
				aRecord = (ARecord) resourceRecord;
				logRecord = new QueryLogRecord();
				logRecord.setRequestedDomain(requestedDomainName);
				logRecord.setResolvedIp(aRecord.getAddress().getHostAddress());
				logRecord.setSourceIp(clientAddress);
				logRecord.setTtl(resourceRecord.getTtl());
				this.getConfig().getLogConsumer().accept(logRecord);
			}
		}
	}

	/**
	 * Scans the questions in order, so when two questions match, the first one wins. An empty
	 * result makes the workers fall through to the filter or to the upstream.
	 */
	public final Optional<Question> findQuestion(final DnsMessage request) {
		Question question = null;

		for (Question part : request.getQuestions()) {
			if (part.getType() == 1 && this.config.findHostEntry(part.getName()).isPresent()) {
				question = part;
				break;
			}
		}

		return Optional.ofNullable(question);
	}

	/**
	 * Copies the request id so the client can match the reply. The single A record has a fixed TTL
	 * of 300 seconds, type 1 and class 1, and qdcount and ancount are set by hand to match the one
	 * question and one answer added.
	 */
	public final DnsMessage buildAnswerResponse(final Question question, final int id, final String ipv4Name,
			final Inet4Address ipv4Address) {
		DnsMessage response;
		ARecord answer;

		response = new DnsMessage();
		response.addQuestion(question);
		response.getHeader().setId(id);
		response.getHeader().setQdcount(1);
		response.getHeader().setResponse();
		response.getHeader().setAuthoritativeAnswer();

		answer = new ARecord();
		answer.setName(ipv4Name);
		answer.setAddress(ipv4Address);
		answer.setTtl(300L);
		answer.setType(1);
		answer.setRrClass(1);
		response.addAnswer(answer);
		response.getHeader().setAncount(1);

		return response;
	}

	public final DnsMessage buildErrorResponse(final Question question, final int id) {
		DnsMessage response;

		response = new DnsMessage();
		response.addQuestion(question);
		response.getHeader().setId(id);
		response.getHeader().setQdcount(1);
		response.getHeader().setResponse();
		response.getHeader().setRcode(DnsHeader.ResponseCode.NAME_ERROR);
		response.getHeader().setAuthoritativeAnswer();
		response.getHeader().clearRecursionDesired();
		response.getHeader().setAncount(0);

		return response;
	}
}
