// Stands in for libbox, the gomobile Android binding of the sing-box core: the static entry points
// Libbox.touch, setup, newService and newStandaloneCommandClient. The service it creates is a
// stand-in that carries no traffic (see BoxService).
package io.nekohasekai.libbox;

import java.io.File;

public abstract class Libbox {
    /** CommandClientOptions.addCommand values, numbered as the app's CoreClient uses them. */
    public static final int CommandStatus = 1;
    public static final int CommandGroup = 2;

    private static volatile SetupOptions options;

    private Libbox() {
    }

    /** Forces class initialization; nothing else to do without a native library. */
    public static void touch() {
    }

    public static void setup(SetupOptions setupOptions) throws Exception {
        if (setupOptions == null) throw new Exception("setup: missing options");
        options = setupOptions;
    }

    /** Parses the sing-box config; a bad config throws here with a message. */
    public static BoxService newService(String configContent, PlatformInterface platformInterface) throws Exception {
        return new BoxService(configContent, platformInterface);
    }

    /** A client for one-shot commands (selectOutbound, urlTest); it needs no connect. */
    public static CommandClient newStandaloneCommandClient() {
        return new CommandClient(null, new CommandClientOptions());
    }

    /**
     * Where a running service writes "port token" of its loopback command server, so that clients
     * in any process of the app find it: basePath from setup, else the temp directory.
     */
    static File commandFile() {
        SetupOptions o = options;
        String dir = o != null && o.getBasePath() != null && !o.getBasePath().isEmpty()
                ? o.getBasePath() : System.getProperty("java.io.tmpdir");
        return new File(dir, "command.port");
    }
}
