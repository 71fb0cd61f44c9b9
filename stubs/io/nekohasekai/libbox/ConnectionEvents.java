// Stands in for libbox, the gomobile Android binding of the sing-box core: ConnectionEvents. The stand-in
// never pushes connection events; the class only exists as a CommandClientHandler parameter type.
package io.nekohasekai.libbox;

public class ConnectionEvents {
}
