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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One or more devices. Device i (from 0) lives at 127.0.0.(i+2): its ECP server listens on port 8060
 * there, and one SSDP socket on the given address answers searches for all of them.
 */
public class RokuStandIn {
    /** Every key pressed, as "host key", in the order received. */
    public final List<String> keys = Collections.synchronizedList(new ArrayList<String>());

    private final List<HttpServer> servers = new ArrayList<>();
    private final List<String> hosts = new ArrayList<>();
    private DatagramSocket ssdp;

    /** Starts the devices named, answering searches sent to ssdpAddress:1900. */
    public static RokuStandIn start(String ssdpAddress, String... names) throws IOException {
        RokuStandIn stand = new RokuStandIn();
        try {
            for (int i = 0; i < names.length; i++) {
                stand.serve("127.0.0." + (i + 2), names[i], serial(i));
            }
            // Binds the given address as an ordinary socket and joins no multicast group, unlike a
            // device, which listens on the SSDP group address; searches must be sent straight to
            // ssdpAddress:1900.
            stand.ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ssdpAddress), 1900));
        } catch (IOException e) {
            stand.stop();
            throw e;
        }
        Thread thread = new Thread(stand::answerSearches, "roku-ssdp");
        thread.setDaemon(true);
        thread.start();
        return stand;
    }

    /** Closes the SSDP socket and the ECP servers, so that the same addresses can be started again. */
    public void stop() {
        if (ssdp != null) {
            ssdp.close();
        }
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private static String serial(int index) {
        return String.format(Locale.US, "SN%08d", index + 1);
    }

    private void serve(String host, String name, String serial) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 8060), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getPath();
                if ("GET".equals(method) && "/".equals(path)) {
                    // The description holds only friendlyName and serialNumber; a device's
                    // description also names its device type, manufacturer and model.
                    send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                            + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n  <device>\n"
                            + "    <friendlyName>" + name + "</friendlyName>\n"
                            + "    <serialNumber>" + serial + "</serialNumber>\n  </device>\n</root>\n");
                } else if ("POST".equals(method) && path.startsWith("/keypress/")) {
                    String key = path.substring("/keypress/".length());
                    System.out.println(host + " keypress " + key);
                    keys.add(host + " " + key);
                    send(exchange, 200, "");
                } else {
                    // Every other ECP call, such as keydown, keyup, launch or a query, gets 404
                    // here, where a device would answer it.
                    send(exchange, 404, "");
                }
            }
        });
        server.start();
        servers.add(server);
        hosts.add(host);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers each M-SEARCH for roku:ecp with one reply per device, until the socket is closed. */
    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)
                        .toLowerCase(Locale.US);
                if (!request.startsWith("m-search") || !request.matches("(?s).*\\nst:\\s*roku:ecp\\s*(\\n.*)?")) {
                    continue;
                }
                for (int i = 0; i < hosts.size(); i++) {
                    byte[] reply = ("HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\n"
                            + "USN: uuid:roku:ecp:" + serial(i) + "\r\n"
                            + "LOCATION: http://" + hosts.get(i) + ":8060/\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    // All replies leave from this one socket, so every device seems to answer from
                    // ssdpAddress and only LOCATION and USN tell them apart; a device answers from
                    // its own address.
                    ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!ssdp.isClosed()) {
                    System.err.println("SSDP: " + e);
                }
            }
        }
    }

    /** Usage: {@code <ssdp address> <name> [<name> ...]}; with no arguments, 127.0.0.1 and "Living Room". */
    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        String[] names = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {"Living Room"};
        RokuStandIn stand = start(address, names);
        for (int i = 0; i < names.length; i++) {
            System.out.println("Roku \"" + names[i] + "\" at http://" + stand.hosts.get(i) + ":8060/ (SSDP on " + address + ":1900)");
        }
        Thread.currentThread().join();
    }
}
