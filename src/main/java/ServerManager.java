/*
 * Starts a TcpServer and a UdpServer on their own new threads, one for each port above zero, and
 * keeps them in a list. stopServers stops them one after another, and each stop blocks until that
 * server signals or times out.
 */
import java.util.ArrayList;
import java.util.List;

public class ServerManager {
    private final DnsConfig config;
    private final List<BaseServer> servers = new ArrayList<>();

    public ServerManager(final DnsConfig config) {
        this.config = config;
    }

    public void startServers() {
        TcpServer tcpServer;
        UdpServer udpServer;

        if (config.getTcpPort() > 0) {
            tcpServer = new TcpServer(config);
            new Thread(tcpServer).start();
            servers.add(tcpServer);
        }

        if (config.getUdpPort() > 0) {
            udpServer = new UdpServer(config);
            new Thread(udpServer).start();
            servers.add(udpServer);
        }
    }

    public void stopServers() {
        servers.forEach(s -> s.stop());
    }
}
