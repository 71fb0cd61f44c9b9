// Stands in for libbox, the gomobile Android binding of the sing-box core: StatusMessage, one status push.
// Rates are bytes a second; the stand-in counts what reaches its mixed port and its refusals.
package io.nekohasekai.libbox;

public class StatusMessage {
    private long memory, uplink, downlink, uplinkTotal, downlinkTotal;
    private int goroutines, connectionsIn, connectionsOut;

    private StatusMessage() {
    }

    public StatusMessage(long memory, int goroutines, int connectionsIn, int connectionsOut,
                         long uplink, long downlink, long uplinkTotal, long downlinkTotal) {
        this.memory = memory;
        this.goroutines = goroutines;
        this.connectionsIn = connectionsIn;
        this.connectionsOut = connectionsOut;
        this.uplink = uplink;
        this.downlink = downlink;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
    }

    public long getMemory() { return memory; }
    public int getGoroutines() { return goroutines; }
    public int getConnectionsIn() { return connectionsIn; }
    public int getConnectionsOut() { return connectionsOut; }
    public long getUplink() { return uplink; }
    public long getDownlink() { return downlink; }
    public long getUplinkTotal() { return uplinkTotal; }
    public long getDownlinkTotal() { return downlinkTotal; }
}
