// Stands in for libbox, the gomobile Android binding of the sing-box core: RoutePrefix, an address with its
// prefix length, e.g. 172.19.0.1/30.
package io.nekohasekai.libbox;

public class RoutePrefix {
    private final String address;
    private final int prefix;

    public RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() { return address; }
    public int prefix() { return prefix; }

    /** "a/n"; a bare address gets the full length (/32, /128). */
    static RoutePrefix parse(String text) throws Exception {
        int slash = text.indexOf('/');
        String address = slash < 0 ? text.trim() : text.substring(0, slash).trim();
        int max = address.contains(":") ? 128 : 32;
        int prefix = slash < 0 ? max : Integer.parseInt(text.substring(slash + 1).trim());
        if (!address.matches(max == 128 ? "[0-9a-fA-F:.]+" : "[0-9.]+") || prefix < 0 || prefix > max) throw new Exception("invalid prefix: " + text);
        return new RoutePrefix(address, prefix);
    }

    @Override
    public String toString() { return address + "/" + prefix; }
}
