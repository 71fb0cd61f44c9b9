// Stands in for libbox, the gomobile Android binding of the sing-box core: BoxService, the running
// core. THIS STAND-IN CARRIES NO TRAFFIC. start() reads the sing-box config JSON; for a "tun" inbound
// it builds TunOptions and calls PlatformInterface.openTun (the tun is opened but never read); for a
// "mixed" inbound it listens on 127.0.0.1:listen_port and refuses each request as its protocol
// says (SOCKS5: no acceptable method, SOCKS4: rejected, else HTTP 502). What clients send counts
// as uplink and the refusals as downlink; status pushes carry both totals and their rates since the
// watcher's last push. It keeps
// the selector/urltest groups with each selector's selection and each outbound's last URL test,
// which is a timed TCP connect to the outbound's server:server_port. One service runs at a time. It
// answers CommandClients (from any process of the app) on a loopback command server whose port and
// token it writes to Libbox.commandFile() until close().
package io.nekohasekai.libbox;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collections;
import java.util.HashSet;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Imitates libbox's BoxService without the Go core. Config checks cover only outbound tags, group
 * members, selector defaults and the mixed port, so a config with an unknown outbound type starts
 * here, though sing-box rejects it. start() takes the single static running slot under
 * BoxService.class. The static selectOutbound and urlTest act on the service in that slot and bump
 * groupsVersion, which makes each group watcher resend the groups on its next tick.
 */
public final class BoxService {
    static final Gson GSON = new Gson();
    static final int URL_TEST_TIMEOUT_MS = 3000;
    static final int CONNECTION_IDLE_MS = 2000;

    /** The started, not yet closed service. All group state below is guarded by BoxService.class. */
    private static BoxService running;

    private final PlatformInterface platform;
    private final Map<String, JsonObject> outbounds = new LinkedHashMap<>();
    private final Map<String, String> selected = new HashMap<>();
    private final Map<String, long[]> urlTests = new HashMap<>(); // tag -> {delay ms, unix seconds}
    private long groupsVersion;
    private TunOptions tun;
    private int mixedPort;
    private boolean started;
    private volatile boolean closed;
    private ServerSocket mixedServer, commandServer;
    private String token;
    private final java.util.concurrent.atomic.AtomicLong uplinkTotal = new java.util.concurrent.atomic.AtomicLong(),
            downlinkTotal = new java.util.concurrent.atomic.AtomicLong();
    private final Set<Socket> watchers = Collections.synchronizedSet(new HashSet<Socket>());
    private final InterfaceUpdateListener interfaceListener = (name, index, expensive, constrained) -> {
    };

    BoxService(String config, PlatformInterface platform) throws Exception {
        this.platform = platform;
        try {
            JsonObject root = JsonParser.parseString(config).getAsJsonObject();
            for (JsonElement e : array(root, "outbounds")) {
                JsonObject o = e.getAsJsonObject();
                String tag = o.has("tag") ? o.get("tag").getAsString() : "";
                if (tag.isEmpty() || outbounds.put(tag, o) != null) throw new Exception("outbound: missing or duplicate tag: " + tag);
            }
            for (Map.Entry<String, JsonObject> e : outbounds.entrySet()) {
                if (!isGroup(e.getValue())) continue;
                List<String> members = strings(e.getValue(), "outbounds");
                if (members.isEmpty()) throw new Exception("outbound/" + e.getKey() + ": missing outbounds");
                for (String m : members)
                    if (!outbounds.containsKey(m)) throw new Exception("outbound/" + e.getKey() + ": outbound not found: " + m);
                if (!"selector".equals(type(e.getValue()))) continue;
                String def = e.getValue().has("default") ? e.getValue().get("default").getAsString() : members.get(0);
                if (!members.contains(def)) throw new Exception("outbound/" + e.getKey() + ": default not found: " + def);
                selected.put(e.getKey(), def);
            }
            for (JsonElement e : array(root, "inbounds")) {
                JsonObject in = e.getAsJsonObject();
                if ("tun".equals(type(in))) tun = new TunOptions(in);
                if ("mixed".equals(type(in))) {
                    mixedPort = in.has("listen_port") ? in.get("listen_port").getAsInt() : 0;
                    if (mixedPort < 1 || mixedPort > 65535) throw new Exception("inbound/mixed: invalid listen_port");
                }
            }
            if (tun != null && platform == null) throw new Exception("inbound/tun: missing platform interface");
        } catch (RuntimeException e) {
            throw new Exception("decode config: " + e.getMessage(), e);
        }
    }

    public void start() throws Exception {
        synchronized (BoxService.class) {
            if (started) throw new Exception("service already started");
            if (running != null) throw new Exception("another service is running");
            started = true;
            try {
                if (platform != null) platform.startDefaultInterfaceMonitor(interfaceListener);
                if (tun != null) platform.openTun(tun);
                if (mixedPort > 0) {
                    mixedServer = new ServerSocket();
                    mixedServer.setReuseAddress(true);
                    mixedServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), mixedPort));
                    ServerSocket server = mixedServer;
                    daemon("libbox-mixed", () -> {
                        while (!server.isClosed()) {
                            try {
                                Socket s = server.accept();
                                daemon("libbox-mixed-conn", () -> refuse(s));
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
                commandServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                byte[] random = new byte[16];
                new SecureRandom().nextBytes(random);
                token = new java.math.BigInteger(1, random).toString(16);
                File file = Libbox.commandFile(), tmp = new File(file.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write((commandServer.getLocalPort() + " " + token).getBytes(StandardCharsets.UTF_8));
                }
                if (!tmp.renameTo(file)) throw new Exception("cannot write " + file);
                ServerSocket server = commandServer;
                daemon("libbox-command", () -> {
                    while (!server.isClosed()) {
                        try {
                            Socket s = server.accept();
                            daemon("libbox-command-conn", () -> serve(s));
                        } catch (Exception ignored) {
                        }
                    }
                });
                running = this;
            } catch (Exception e) {
                shutdown();
                throw new Exception("start service: " + e.getMessage(), e);
            }
        }
    }

    public void close() {
        synchronized (BoxService.class) {
            if (running == this) running = null;
            if (started) shutdown();
        }
    }

    private void shutdown() {
        if (closed) return;
        closed = true;
        for (AutoCloseable c : new AutoCloseable[]{mixedServer, commandServer}) quietly(c);
        synchronized (watchers) {
            for (Socket s : watchers) quietly(s);
        }
        File file = Libbox.commandFile();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            if (token != null && line != null && line.endsWith(" " + token)) file.delete();
        } catch (Exception ignored) {
        }
        if (platform != null) quietly(() -> platform.closeDefaultInterfaceMonitor(interfaceListener));
    }

    /** Answers the client's first bytes with a refusal, counting both ways, until it closes or goes quiet. */
    private void refuse(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(CONNECTION_IDLE_MS);
            java.io.InputStream in = socket.getInputStream();
            byte[] buf = new byte[8192];
            int n = in.read(buf);
            if (n <= 0) return;
            uplinkTotal.addAndGet(n);
            // sing-box's mixed inbound would complete the SOCKS or HTTP handshake and proxy the
            // request, where this stub answers with a refusal.
            byte[] answer = buf[0] == 5 ? new byte[]{5, (byte) 0xFF} : buf[0] == 4 ? new byte[]{0, 0x5B, 0, 0, 0, 0, 0, 0}
                    : "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
            socket.getOutputStream().write(answer);
            downlinkTotal.addAndGet(answer.length);
            socket.shutdownOutput();
            while (!closed && (n = in.read(buf)) > 0) uplinkTotal.addAndGet(n);
        } catch (Exception ignored) {
        }
    }

    // ---- command server: one JSON string array per connection: [token, verb, args...] ----

    private void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            String[] req = GSON.fromJson(in.readLine(), String[].class);
            if (req == null || req.length < 2 || !req[0].equals(token)) return;
            if (req[1].equals("watch")) {
                List<String> commands = java.util.Arrays.asList(req[2].split(","));
                watch(socket, out, commands.contains(String.valueOf(Libbox.CommandStatus)),
                        commands.contains(String.valueOf(Libbox.CommandGroup)), Long.parseLong(req[3]));
                return;
            }
            try {
                if (req[1].equals("select")) selectOutbound(req[2], req[3]);
                else if (req[1].equals("urltest")) urlTest(req[2]);
                else throw new Exception("unknown command: " + req[1]);
                out.println("OK");
            } catch (Exception e) {
                out.println("ERR " + e.getMessage());
            }
        } catch (Exception ignored) {
        }
    }

    private void watch(Socket socket, PrintWriter out, boolean status, boolean groups, long intervalMs) throws Exception {
        watchers.add(socket);
        try {
            long sent = -1, lastUp = uplinkTotal.get(), lastDown = downlinkTotal.get(), lastTime = System.currentTimeMillis();
            while (!closed) {
                if (status) {
                    Runtime rt = Runtime.getRuntime();
                    long up = uplinkTotal.get(), down = downlinkTotal.get(), now = System.currentTimeMillis();
                    long ms = Math.max(1, now - lastTime);
                    // The memory and thread figures come from this JVM, not from the Go runtime
                    // libbox reports on, and two of the counts are fixed at 0.
                    out.println("S " + GSON.toJson(new StatusMessage(rt.totalMemory() - rt.freeMemory(), Thread.activeCount(),
                            0, 0, (up - lastUp) * 1000 / ms, (down - lastDown) * 1000 / ms, up, down)));
                    lastUp = up;
                    lastDown = down;
                    lastTime = now;
                }
                String json = null;
                synchronized (BoxService.class) {
                    if (groups && sent != groupsVersion) {
                        sent = groupsVersion;
                        json = GSON.toJson(groups());
                    }
                }
                if (json != null) out.println("G " + json);
                if (out.checkError()) return;
                Thread.sleep(intervalMs);
            }
        } finally {
            watchers.remove(socket);
        }
    }

    // ---- groups (callers hold BoxService.class) ----

    private List<OutboundGroup> groups() {
        List<OutboundGroup> list = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : outbounds.entrySet()) {
            if (!isGroup(e.getValue())) continue;
            List<OutboundGroupItem> items = new ArrayList<>();
            String best = null;
            long bestDelay = Long.MAX_VALUE;
            for (String m : strings(e.getValue(), "outbounds")) {
                long[] t = urlTests.containsKey(m) ? urlTests.get(m) : new long[2];
                items.add(new OutboundGroupItem(m, type(outbounds.get(m)), (int) t[0], t[1]));
                if (t[0] > 0 && t[0] < bestDelay) {
                    best = m;
                    bestDelay = t[0];
                }
            }
            boolean selector = "selector".equals(type(e.getValue()));
            String current = selector ? selected.get(e.getKey()) : best != null ? best : items.get(0).getTag();
            list.add(new OutboundGroup(e.getKey(), type(e.getValue()), current, selector, items));
        }
        return list;
    }

    private static JsonObject group(String tag) throws Exception {
        if (running == null) throw new Exception("service not running");
        JsonObject g = running.outbounds.get(tag);
        if (g == null || !isGroup(g)) throw new Exception("outbound group not found: " + tag);
        return g;
    }

    static void selectOutbound(String groupTag, String outboundTag) throws Exception {
        synchronized (BoxService.class) {
            JsonObject g = group(groupTag);
            if (!"selector".equals(type(g))) throw new Exception("outbound is not a selector: " + groupTag);
            if (!strings(g, "outbounds").contains(outboundTag)) throw new Exception("outbound not found in selector: " + outboundTag);
            running.selected.put(groupTag, outboundTag);
            running.groupsVersion++;
        }
    }

    /** Tests every member of the group that has server and server_port, in parallel; blocks until done. */
    static void urlTest(String groupTag) throws Exception {
        BoxService service;
        List<JsonObject> nodes = new ArrayList<>();
        synchronized (BoxService.class) {
            service = running;
            for (String m : strings(group(groupTag), "outbounds")) {
                JsonObject o = service.outbounds.get(m);
                if (o.has("server") && o.has("server_port")) nodes.add(o);
            }
        }
        List<Thread> threads = new ArrayList<>();
        for (JsonObject node : nodes) {
            threads.add(daemon("libbox-urltest", () -> {
                long delay = service.tcpDelay(node);
                synchronized (BoxService.class) {
                    service.urlTests.put(node.get("tag").getAsString(), new long[]{delay, System.currentTimeMillis() / 1000});
                    service.groupsVersion++;
                }
            }));
        }
        for (Thread t : threads) t.join();
    }

    /** Milliseconds a TCP connect to the node's server takes (at least 1), or 0 when it fails. */
    private long tcpDelay(JsonObject node) {
        long start = System.nanoTime();
        try (Socket s = new Socket()) {
            if (tun != null) { // keep the test out of our own tun, as the real core does
                try {
                    s.bind(null);
                    android.os.ParcelFileDescriptor pfd = android.os.ParcelFileDescriptor.fromSocket(s);
                    try {
                        platform.autoDetectInterfaceControl(pfd.getFd());
                    } finally {
                        pfd.close();
                    }
                } catch (Throwable ignored) {
                }
            }
            // Measures only the TCP handshake to the server. sing-box's URL test instead makes an
            // HTTP request through the outbound, so a node whose port is open but whose protocol
            // fails still gets a delay here.
            s.connect(new InetSocketAddress(node.get("server").getAsString(), node.get("server_port").getAsInt()), URL_TEST_TIMEOUT_MS);
            return Math.max(1, (System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- helpers ----

    private static boolean isGroup(JsonObject o) {
        return "selector".equals(type(o)) || "urltest".equals(type(o));
    }

    private static String type(JsonObject o) {
        return o.has("type") ? o.get("type").getAsString() : "";
    }

    private static Iterable<JsonElement> array(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsJsonArray() : new ArrayList<>();
    }

    /** The strings under each key, whether the value is one string or an array of them. */
    static List<String> strings(JsonObject o, String... keys) {
        List<String> list = new ArrayList<>();
        for (String key : keys) {
            if (!o.has(key)) continue;
            JsonElement v = o.get(key);
            if (v.isJsonArray()) for (JsonElement e : v.getAsJsonArray()) list.add(e.getAsString());
            else list.add(v.getAsString());
        }
        return list;
    }

    static Thread daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void quietly(AutoCloseable c) {
        try {
            if (c != null) c.close();
        } catch (Throwable ignored) {
        }
    }
}
