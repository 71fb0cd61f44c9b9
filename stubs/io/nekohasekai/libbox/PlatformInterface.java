// Stands in for libbox, the gomobile Android binding of the sing-box core: PlatformInterface, the callbacks
// the core makes into the app. The stand-in engine calls startDefaultInterfaceMonitor and openTun (for
// a "tun" inbound) on start, autoDetectInterfaceControl for its own URL-test sockets while a tun is
// open, and closeDefaultInterfaceMonitor on close.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    /** Builds the tun interface and returns its raw file descriptor. */
    int openTun(TunOptions options) throws Exception;

    /** Keeps the socket with this descriptor out of the tun (VpnService.protect). */
    void autoDetectInterfaceControl(int fd) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
}
