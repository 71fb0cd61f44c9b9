// Stands in for gomobile's go.Seq, the Go runtime binding class of the native core libraries.
// There is no Go runtime here: touch() only exists so callers can force class initialization.
package go;

public abstract class Seq {
    private Seq() {
    }

    public static void touch() {
    }
}
