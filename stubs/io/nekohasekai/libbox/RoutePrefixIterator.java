// Stands in for libbox, the gomobile Android binding of the sing-box core: RoutePrefixIterator, over the address prefixes of TunOptions.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public class RoutePrefixIterator {
    private final List<RoutePrefix> list;
    private int index;

    public RoutePrefixIterator(List<RoutePrefix> list) { this.list = list == null ? new ArrayList<>() : new ArrayList<>(list); }

    public boolean hasNext() { return index < list.size(); }
    public RoutePrefix next() { return index < list.size() ? list.get(index++) : null; }
    public int len() { return list.size(); }
}
