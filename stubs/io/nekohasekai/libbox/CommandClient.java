// Stands in for libbox, the gomobile Android binding of the sing-box core: CommandClient, which
// talks to the running service (possibly in another process of the app) over its loopback command
// server. connect() subscribes to the pushes named in the options: the handler then gets
// connected(), then writeStatus every statusInterval and writeGroups whenever a selection or URL
// test changed, and disconnected(message) if the service goes away; it throws when no service runs.
// selectOutbound and urlTest are one-shot commands that throw when no service runs or the service
// refuses them.
package io.nekohasekai.libbox;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private Socket socket; // the subscription, guarded by this

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options != null ? options : new CommandClientOptions();
    }

    public void connect() throws Exception {
        disconnect();
        if (handler == null) throw new Exception("command client: missing handler");
        long ns = options.getStatusInterval();
        long ms = ns > 0 ? Math.max(100, ns / 1_000_000) : 1000;
        String commands = (options.has(Libbox.CommandStatus) ? Libbox.CommandStatus + "," : "")
                + (options.has(Libbox.CommandGroup) ? Libbox.CommandGroup : "");
        Socket s = open("watch", commands, String.valueOf(ms));
        synchronized (this) {
            socket = s;
        }
        BoxService.daemon("libbox-command-client", () -> read(s));
    }

    public void disconnect() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
        }
        BoxService.quietly(s);
    }

    public void selectOutbound(String groupTag, String outboundTag) throws Exception {
        call("select", groupTag, outboundTag);
    }

    /** Returns when every member of the group has been tested. */
    public void urlTest(String groupTag) throws Exception {
        call("urltest", groupTag);
    }

    private void read(Socket s) {
        String message = "service closed";
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            handler.connected();
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("S ")) {
                    handler.writeStatus(BoxService.GSON.fromJson(line.substring(2), StatusMessage.class));
                } else if (line.startsWith("G ")) {
                    OutboundGroup[] groups = BoxService.GSON.fromJson(line.substring(2), OutboundGroup[].class);
                    handler.writeGroups(new OutboundGroupIterator(Arrays.asList(groups)));
                }
            }
        } catch (Exception e) {
            message = String.valueOf(e.getMessage());
        }
        boolean current;
        synchronized (this) {
            current = socket == s;
            if (current) socket = null;
        }
        BoxService.quietly(s);
        if (current) handler.disconnected(message); // not after our own disconnect()
    }

    private static void call(String... args) throws Exception {
        try (Socket s = open(args)) {
            s.setSoTimeout(BoxService.URL_TEST_TIMEOUT_MS + 10_000);
            String reply = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (reply == null) throw new Exception("service closed");
            if (!reply.equals("OK")) throw new Exception(reply.startsWith("ERR ") ? reply.substring(4) : reply);
        }
    }

    /** Connects to the running service's command server and sends [token, args...]. */
    private static Socket open(String... args) throws Exception {
        String[] portAndToken;
        try (FileInputStream in = new FileInputStream(Libbox.commandFile())) {
            portAndToken = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine().trim().split(" ");
        } catch (Exception e) {
            throw new Exception("service not running");
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(portAndToken[0])), 2000);
            List<String> request = new ArrayList<>();
            request.add(portAndToken[1]);
            request.addAll(Arrays.asList(args));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            out.write(BoxService.GSON.toJson(request) + "\n");
            out.flush();
            return s;
        } catch (Exception e) {
            BoxService.quietly(s);
            throw new Exception("service not running: " + e.getMessage(), e);
        }
    }
}
