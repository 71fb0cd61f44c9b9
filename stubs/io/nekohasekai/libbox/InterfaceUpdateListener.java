// Stands in for libbox, the gomobile Android binding of the sing-box core: InterfaceUpdateListener, told
// by the app's default-network monitor which interface carries the default route ("" and -1: none).
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
