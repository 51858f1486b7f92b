/*
 * Holds one DNS message: a header plus ordered lists of questions, answers, authority records and
 * additional records. Items are appended through the add methods, and the getters expose only
 * read-only views, so nothing can be removed or reordered through them. The add methods do not
 * update the header counts; the encoder sets those counts from the list sizes before it writes.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DnsMessage {

	private final DnsHeader header;
	private final List<Question> questions;
	private final List<ResourceRecord> answers;
	private final List<ResourceRecord> authorities;
	private final List<ResourceRecord> additionals;
	
	public DnsMessage() {
		header = new DnsHeader();
		questions = new ArrayList<Question>();
		answers = new ArrayList<ResourceRecord>();
		authorities = new ArrayList<ResourceRecord>();
		additionals = new ArrayList<ResourceRecord>();
	}
	
	public void addQuestion( Question question ) {
		questions.add(question);
	}
	
	public List<Question> getQuestions() {
		// The view wraps the live list, so questions added later show up in it.
		return Collections.unmodifiableList(questions);
	}
	
	public void addAnswer( ResourceRecord rr ) {
		answers.add(rr);
	}
	
	public List<ResourceRecord> getAnswers() {
		return Collections.unmodifiableList(answers);
	}
	
	public void addAuthority( ResourceRecord rr ) {
		authorities.add(rr);
	}
	
	public List<ResourceRecord> getAuthorities() {
		return Collections.unmodifiableList(authorities);
	}
	

	public void addAdditional( ResourceRecord rr ) {
		additionals.add(rr);
	}
	
	public List<ResourceRecord> getAdditionals() {
		return Collections.unmodifiableList(additionals);
	}
	
	/**
	 * Returns the live header rather than a copy; the decoder fills it in place and the encoder
	 * overwrites its four counts.
	 */
	public DnsHeader getHeader() {
		return header;
	}
	
	/**
	 * The three record sections use the same Resource markers, so the dump does not show which
	 * section a record came from; only their order does.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("--- Header -------\n");
		sb.append(header);
		sb.append("--- End Header ---\n");
		for( Question q : questions ) {
			sb.append("--- Question -------\n");
			sb.append(q);
			sb.append("--- End Question ---\n");
		}
		for( ResourceRecord rr : answers ) {
			sb.append("--- Resource -------\n");
			sb.append(rr);
			sb.append("--- End Resource ---\n");
		}
		for( ResourceRecord rr : authorities ) {
			sb.append("--- Resource -------\n");
			sb.append(rr);
			sb.append("--- End Resource ---\n");
		}
		for( ResourceRecord rr : additionals ) {
			sb.append("--- Resource -------\n");
			sb.append(rr);
			sb.append("--- End Resource ---\n");
		}
		
		return sb.toString();
	}
}
