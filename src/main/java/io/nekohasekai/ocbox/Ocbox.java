/*
 * Declares string-in, string-out native calls plus tag constants. The static initializer calls
 * Seq.touch and Libbox.touch so that both classes are initialized before _init runs. The first
 * native call or touch() runs that block once.
 */
package io.nekohasekai.ocbox;

import go.Seq;

import io.nekohasekai.libbox.Libbox;

public abstract class Ocbox {
    public static final String TagAuto = "auto";
    public static final String TagProxy = "proxy";
    public static final String TagDirect = "direct";
    public static final String NodeTagPrefix = "node-";
    public static final String SelectedAuto = "auto";

    private Ocbox() {
    }

    /**
     * Reading one of the constant strings does not start class initialization, because
     * compile-time constants are inlined. Calling this empty method does, which runs the static
     * block.
     */
    public static void touch() {
    }

    private static native void _init();

    static {
        Seq.touch();
        Libbox.touch();
        _init();
    }

    public static native String applyClashProfile(String optionsJSON, String profileJSON) throws Exception;

    public static native String buildConfig(String subscriptionPayload) throws Exception;

    public static native String coreVersion();

    public static native boolean looksLikeSubscriptionURL(String input);

    public static native String parseLink(String link) throws Exception;

    public static native String parseSubscription(String payload) throws Exception;

    public static native String parseSubscriptionUserinfo(String headerValue);

    public static native int urlTest(String outboundsJSON) throws Exception;

}
