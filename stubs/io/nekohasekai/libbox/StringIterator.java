// Stands in for libbox, the gomobile Android binding of the sing-box core: StringIterator, over the strings.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public class StringIterator {
    private final List<String> list;
    private int index;

    public StringIterator(List<String> list) { this.list = list == null ? new ArrayList<>() : new ArrayList<>(list); }

    public boolean hasNext() { return index < list.size(); }
    public String next() { return index < list.size() ? list.get(index++) : null; }
    public int len() { return list.size(); }
}
