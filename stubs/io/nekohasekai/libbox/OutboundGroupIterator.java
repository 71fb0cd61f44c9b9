// Stands in for libbox, the gomobile Android binding of the sing-box core: OutboundGroupIterator, over the groups of a group push.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public class OutboundGroupIterator {
    private final List<OutboundGroup> list;
    private int index;

    public OutboundGroupIterator(List<OutboundGroup> list) { this.list = list == null ? new ArrayList<>() : new ArrayList<>(list); }

    public boolean hasNext() { return index < list.size(); }
    public OutboundGroup next() { return index < list.size() ? list.get(index++) : null; }
    public int len() { return list.size(); }
}
