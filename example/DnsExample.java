/*
 * Starts the DNS system from command-line arguments, with UDP and TCP on one port and queries
 * forwarded to the upstream host:port; each name=IPv4 argument becomes a host entry and every
 * other argument becomes a name the filter rejects.
 */
import java.util.ArrayList;
import java.util.List;

/**
 * Example start of the DNS System.
 * 
 * Arguments: port upstreamHost:upstreamPort [name=IPv4 ...] [refusedName ...]
 */
public class DnsExample {
	public static void main(final String[] args) {
		final int port = Integer.parseInt(args[0]);
		final String[] upstream = args[1].split(":");
		final List<String> refused = new ArrayList<>();
		final DnsConfigBuilder builder = DnsConfigBuilder.create().withUdpPort(port).withTcpPort(port)
				.withUpstream(upstream[0], Integer.parseInt(upstream[1])).withLogConsumer(System.out::println);

		for (int i = 2; i < args.length; i++) {
			final String[] entry = args[i].split("=");
			// An argument with no '=' or more than one '=' fails this check and is treated as a
			// rejected name.
			if (entry.length == 2) {
				builder.withHostEntry(entry[0], entry[1]);
			} else {
				refused.add(args[i]);
			}
		}
		if (!refused.isEmpty()) {
			builder.withFilter((clientAddress, group, domainName) -> !refused.contains(domainName));
		}

		Runtime.getRuntime().addShutdownHook(new Thread(DnsSystem::shutdown));
		DnsSystem.startup(builder.build());
	}
}
