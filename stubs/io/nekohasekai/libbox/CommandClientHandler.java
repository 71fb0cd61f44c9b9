// Stands in for libbox, the gomobile Android binding of the sing-box core: CommandClientHandler, which
// receives a CommandClient's pushes. The stand-in only ever calls connected, disconnected,
// writeStatus and writeGroups; the rest are declared because the app's handlers override them.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void clearLogs();

    void setDefaultLogLevel(int level);

    void writeLogs(LogIterator messageList);

    void writeStatus(StatusMessage message);

    void writeGroups(OutboundGroupIterator message);

    void writeOutbounds(OutboundGroupItemIterator message);

    void initializeClashMode(StringIterator modeList, String currentMode);

    void updateClashMode(String newMode);

    void writeConnectionEvents(ConnectionEvents events);
}
