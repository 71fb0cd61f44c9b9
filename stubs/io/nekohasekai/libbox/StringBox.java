// Stands in for libbox, the gomobile Android binding of the sing-box core: StringBox, a boxed string.
package io.nekohasekai.libbox;

public class StringBox {
    private final String value;

    public StringBox(String value) { this.value = value == null ? "" : value; }

    public String getValue() { return value; }
}
