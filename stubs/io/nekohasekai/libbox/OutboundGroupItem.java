// Stands in for libbox, the gomobile Android binding of the sing-box core: OutboundGroupItem, one member
// of a group push: its tag and type, and its last URL test (delay in ms, 0 = untested or failed;
// time in Unix seconds).
package io.nekohasekai.libbox;

public class OutboundGroupItem {
    private String tag, type;
    private int urlTestDelay;
    private long urlTestTime;

    private OutboundGroupItem() {
    }

    public OutboundGroupItem(String tag, String type, int urlTestDelay, long urlTestTime) {
        this.tag = tag;
        this.type = type;
        this.urlTestDelay = urlTestDelay;
        this.urlTestTime = urlTestTime;
    }

    public String getTag() { return tag; }
    public String getType() { return type; }
    public int getUrlTestDelay() { return urlTestDelay; }
    public long getUrlTestTime() { return urlTestTime; }
}
