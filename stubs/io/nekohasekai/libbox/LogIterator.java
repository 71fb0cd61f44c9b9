// Stands in for libbox, the gomobile Android binding of the sing-box core: LogIterator. The stand-in never
// pushes logs; the class only exists as a CommandClientHandler parameter type.
package io.nekohasekai.libbox;

public class LogIterator {
}
