// Stands in for libbox, the gomobile Android binding of the sing-box core: CommandClientOptions: which
// pushes to subscribe to (Libbox.CommandStatus, Libbox.CommandGroup) and the status interval in
// nanoseconds.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public class CommandClientOptions {
    private final List<Integer> commands = new ArrayList<>();
    private long statusInterval;

    public void addCommand(int command) { if (!commands.contains(command)) commands.add(command); }
    public long getStatusInterval() { return statusInterval; }
    public void setStatusInterval(long nanoseconds) { statusInterval = nanoseconds; }

    boolean has(int command) { return commands.contains(command); }
}
