/*
 * Points the client at a configured game server. apply() reads the bundled jav_config.ws and
 * layers three property sources: bundled defaults, then a user-home properties file, then a
 * user-home host file, where each later load overrides keys of earlier ones. It then rewrites the
 * codebase line to the chosen host, binds a loopback socket on a free port and rewrites the
 * world-list parameter to point at it. A daemon thread serves the config and a one-world list
 * built by worldList(). The returned argument array adds --jav_config with the served URL.
 */
package net.runelite.client.headless;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Points the client at a SlopScape game server: rewrites the bundled jav_config.ws for the
 * configured host, serves it and a one-entry world list from a loopback HTTP server, and adds
 * a --jav_config argument pointing there.
 */
public final class SlopScapeConfig {
    private SlopScapeConfig() {}

    public static String[] apply(String[] args) throws IOException {
        String javConfig;
        try (InputStream in = SlopScapeConfig.class.getResourceAsStream("/slopscape/jav_config.ws")) {
            if (in == null) {
                // Without the bundled config nothing is rewritten: the launch arguments come back
                // untouched and no server is started.
                return args;
            }
            javConfig = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        Properties cfg = new Properties();
        try (InputStream in = SlopScapeConfig.class.getResourceAsStream("/slopscape/slopscape.properties")) {
            if (in != null) {
                cfg.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        Path home = Paths.get(System.getProperty("user.home"));
        Path props = home.resolve("slopscape.properties");
        if (Files.isRegularFile(props)) {
            try (BufferedReader r = Files.newBufferedReader(props, StandardCharsets.UTF_8)) {
                cfg.load(r);
            }
        }
        Path hostFile = home.resolve("slopscape-host.txt");
        if (Files.isRegularFile(hostFile)) {
            // The raw file text, including any trailing newline, replaces the host key; the trim
            // below strips that newline.
            cfg.setProperty("host", new String(Files.readAllBytes(hostFile), StandardCharsets.UTF_8));
        }

        String host = cfg.getProperty("host", "").trim();
        if (!host.matches("[A-Za-z0-9.-]+")) {
            Matcher m = Pattern.compile("(?m)^codebase=(.*)$").matcher(javConfig);
            host = m.find() ? URI.create(m.group(1).trim()).getHost() : "127.0.0.1";
        }

        // (?m) lets ^ and $ match at each line, so every codebase line is replaced rather than the
        // whole text.
        javConfig = javConfig.replaceAll("(?m)^codebase=.*$", "codebase=http://" + host + "/");
        String gamePort = cfg.getProperty("game_port", "43594").trim();
        // The configured port only produces this message; it is not used anywhere else.
        if (!gamePort.equals("43594")) {
            System.out.println("[slopscape] game_port=" + gamePort
                    + " is not supported on Android, using 43594");
        }
        byte[] worldList = worldList(host);

        // Port 0 lets the OS choose a free port and the backlog is 16. Binding to the loopback
        // address keeps the server local-only.
        ServerSocket http = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        String base = "http://127.0.0.1:" + http.getLocalPort() + "/";
        // This runs after the bind because the world-list URL needs the chosen port.
        byte[] javBytes = javConfig.replaceAll("(?m)^param=17=.*$", "param=17=" + base + "worldlist.ws")
                .getBytes(StandardCharsets.UTF_8);

        Thread t = new Thread(() -> serve(http, javBytes, worldList), "slopscape-config-http");
        // As a daemon, the endless serve loop does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();

        System.out.println("[slopscape] game server " + host + ", jav_config " + base + "jav_config.ws");

        // Arrays.asList is fixed-size, so it is copied into an ArrayList before the two entries
        // are appended.
        List<String> out = new ArrayList<>(Arrays.asList(args));
        out.add("--jav_config");
        out.add(base + "jav_config.ws");
        return out.toArray(new String[0]);
    }

    /**
     * Builds a length-prefixed world list with a single world (id 1) on the given host.
     */
    static byte[] worldList(String host) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(payload);
        w.writeShort(1);            // count
        w.writeShort(1);            // world
        w.writeInt(1);              // flags
        // ISO-8859-1 writes one byte per character. The host is NUL-terminated, and so is the name
        // below.
        w.write(host.getBytes(StandardCharsets.ISO_8859_1));
        w.write(0);
        w.write("SlopScape".getBytes(StandardCharsets.ISO_8859_1));
        w.write(0);
        w.write(0);                 // location
        w.writeShort(0);            // population

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        // DataOutputStream writes big-endian, so the prefix is a 4-byte big-endian payload length.
        o.writeInt(payload.size());
        o.write(payload.toByteArray());
        return out.toByteArray();
    }

    /**
     * Handles one connection at a time as HTTP/1.0 and closes each connection after a single
     * response.
     */
    private static void serve(ServerSocket server, byte[] javConfig, byte[] worldList) {
        while (true) {
            try (Socket s = server.accept()) {
                // With this read timeout a silent client cannot stall the loop. The resulting
                // SocketTimeoutException is an IOException, caught below, and the loop moves on.
                s.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        s.getInputStream(), StandardCharsets.ISO_8859_1));
                String request = in.readLine();
                // Header lines are read and discarded up to the blank line, and any request body
                // is ignored.
                String h = in.readLine();
                while (h != null && !h.isEmpty()) {
                    h = in.readLine();
                }
                String[] parts = request == null ? new String[0] : request.split(" ");
                // The path is the second token of the request line: "GET /worldlist.ws HTTP/1.1"
                // yields "/worldlist.ws". startsWith also matches paths with a query string.
                String path = parts.length > 1 ? parts[1] : "";
                byte[] body = null;
                if (path.startsWith("/jav_config.ws")) {
                    body = javConfig;
                } else if (path.startsWith("/worldlist.ws")) {
                    body = worldList;
                }
                // Unknown paths, and an empty or missing request line, get a 404 with an empty
                // body.
                String status = body != null ? "200 OK" : "404 Not Found";
                if (body == null) {
                    body = new byte[0];
                }
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.0 " + status + "\r\n"
                        + "Content-Type: application/octet-stream\r\n"
                        + "Cache-Control: no-store\r\n"
                        + "Content-Length: " + body.length + "\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // Per-connection I/O errors are swallowed; the loop ends only once the server
                // socket is closed.
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }
}
