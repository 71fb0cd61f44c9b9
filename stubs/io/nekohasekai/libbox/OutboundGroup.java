// Stands in for libbox, the gomobile Android binding of the sing-box core: OutboundGroup, one selector or
// urltest group of a group push, with its current selection and members.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public class OutboundGroup {
    private String tag, type, selected;
    private boolean selectable;
    private List<OutboundGroupItem> items;

    private OutboundGroup() {
    }

    public OutboundGroup(String tag, String type, String selected, boolean selectable, List<OutboundGroupItem> items) {
        this.tag = tag;
        this.type = type;
        this.selected = selected;
        this.selectable = selectable;
        this.items = new ArrayList<>(items);
    }

    public String getTag() { return tag; }
    public String getType() { return type; }
    public String getSelected() { return selected; }
    public boolean getSelectable() { return selectable; }
    public OutboundGroupItemIterator getItems() { return new OutboundGroupItemIterator(items); }
}
