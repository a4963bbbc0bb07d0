// Stand-in for Roku devices on this machine: answers SSDP M-SEARCH and the ECP HTTP calls the app makes.
package roku;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One or more pretend devices. Device i (from 0) lives at 127.0.0.(i+2): its ECP server listens on
 * port 8060 there, and one SSDP socket answers searches for all of them.
 */
public class RokuStandIn {
    public static final int ECP_PORT = 8060;
    public static final int SSDP_PORT = 1900;

    /** Every key pressed, as "host key", in the order received. */
    public final List<String> keys = Collections.synchronizedList(new ArrayList<String>());

    private final String[] names;
    private final String[] hosts;
    private final List<HttpServer> servers = new ArrayList<>();
    private DatagramSocket ssdp;
    private Thread ssdpThread;

    private RokuStandIn(String... names) {
        this.names = names.clone();
        this.hosts = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            hosts[i] = "127.0.0." + (i + 2);
        }
    }

    /** Starts the devices named, answering searches sent to ssdpAddress:1900. */
    public static RokuStandIn start(String ssdpAddress, String... names) throws IOException {
        RokuStandIn stand = new RokuStandIn(names);
        try {
            for (int i = 0; i < names.length; i++) {
                stand.startServer(i);
            }
            stand.ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ssdpAddress), SSDP_PORT));
        } catch (IOException | RuntimeException e) {
            stand.stop();
            throw e;
        }
        stand.ssdpThread = new Thread(stand::answerSearches, "roku-ssdp");
        stand.ssdpThread.setDaemon(true);
        stand.ssdpThread.start();
        return stand;
    }

    /** The hosts served, device i at index i. */
    public List<String> hosts() {
        return Collections.unmodifiableList(Arrays.asList(hosts));
    }

    /** Closes the SSDP socket and the ECP servers; the same addresses can then be started again. */
    public void stop() {
        if (ssdp != null) {
            ssdp.close();
        }
        if (ssdpThread != null) {
            try {
                ssdpThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    static String serial(int index) {
        return String.format(Locale.US, "SN%08d", index + 1);
    }

    private void startServer(int index) throws IOException {
        final String host = hosts[index];
        final String name = names[index];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), ECP_PORT), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, host, name, index);
            } finally {
                exchange.close();
            }
        });
        server.start();
        servers.add(server);
    }

    private void handle(HttpExchange exchange, String host, String name, int index) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        exchange.getRequestBody().readAllBytes();
        if ("GET".equals(method) && "/".equals(path)) {
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                    + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                    + "  <device>\n"
                    + "    <deviceType>urn:roku-com:device:player:1-0</deviceType>\n"
                    + "    <friendlyName>" + escape(name) + "</friendlyName>\n"
                    + "    <manufacturer>Stand-in</manufacturer>\n"
                    + "    <serialNumber>" + serial(index) + "</serialNumber>\n"
                    + "    <UDN>uuid:roku:ecp:" + serial(index) + "</UDN>\n"
                    + "  </device>\n"
                    + "</root>\n";
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            send(exchange, 200, xml.getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(method) && path.startsWith("/keypress/") && path.length() > "/keypress/".length()) {
            String key = path.substring("/keypress/".length());
            System.out.println(host + " keypress " + key);
            keys.add(host + " " + key);
            send(exchange, 200, new byte[0]);
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** True for an M-SEARCH whose ST header is roku:ecp, whatever the case and line endings. */
    static boolean isRokuSearch(String request) {
        String[] lines = request.split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().toUpperCase(Locale.US).startsWith("M-SEARCH")) {
            return false;
        }
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("ST")
                    && line.substring(colon + 1).trim().equalsIgnoreCase("roku:ecp")) {
                return true;
            }
        }
        return false;
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                String request = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                        StandardCharsets.UTF_8);
                if (!isRokuSearch(request)) {
                    continue;
                }
                for (int i = 0; i < hosts.length; i++) {
                    String reply = "HTTP/1.1 200 OK\r\n"
                            + "Cache-Control: max-age=3600\r\n"
                            + "ST: roku:ecp\r\n"
                            + "USN: uuid:roku:ecp:" + serial(i) + "\r\n"
                            + "LOCATION: http://" + hosts[i] + ":" + ECP_PORT + "/\r\n"
                            + "\r\n";
                    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            } catch (SocketException e) {
                if (ssdp.isClosed()) {
                    return;
                }
                System.err.println("SSDP: " + e);
            } catch (IOException e) {
                System.err.println("SSDP: " + e);
            }
        }
    }

    /** Usage: {@code <ssdp address> <name> [<name> ...]}; with no arguments, 127.0.0.1 and "Living Room". */
    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        String[] names = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length)
                : new String[] {"Living Room"};
        RokuStandIn stand = start(address, names);
        for (int i = 0; i < names.length; i++) {
            System.out.println("Roku stand-in \"" + names[i] + "\" at http://" + stand.hosts[i] + ":" + ECP_PORT
                    + "/ (SSDP on " + address + ":" + SSDP_PORT + ")");
        }
        System.out.flush();
        Thread.currentThread().join();
    }
}
