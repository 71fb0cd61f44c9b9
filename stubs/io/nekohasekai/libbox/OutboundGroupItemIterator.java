// Stands in for libbox, the gomobile Android binding of the sing-box core: OutboundGroupItemIterator, over the members of a group.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public class OutboundGroupItemIterator {
    private final List<OutboundGroupItem> list;
    private int index;

    public OutboundGroupItemIterator(List<OutboundGroupItem> list) { this.list = list == null ? new ArrayList<>() : new ArrayList<>(list); }

    public boolean hasNext() { return index < list.size(); }
    public OutboundGroupItem next() { return index < list.size() ? list.get(index++) : null; }
    public int len() { return list.size(); }
}
