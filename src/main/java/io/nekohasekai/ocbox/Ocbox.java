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

    private static void _init() { }

    static {
        Seq.touch();
        Libbox.touch();
        _init();
    }

    public static String applyClashProfile(String optionsJSON, String profileJSON) throws Exception { return OcboxCore.applyClashProfile(optionsJSON, profileJSON); }

    public static String buildConfig(String subscriptionPayload) throws Exception { return OcboxCore.buildConfig(subscriptionPayload); }

    public static String coreVersion() { return OcboxCore.coreVersion(); }

    public static boolean looksLikeSubscriptionURL(String input) { return OcboxCore.looksLikeSubscriptionURL(input); }

    public static String parseLink(String link) throws Exception { return OcboxCore.parseLink(link); }

    public static String parseSubscription(String payload) throws Exception { return OcboxCore.parseSubscription(payload); }

    public static String parseSubscriptionUserinfo(String headerValue) { return OcboxCore.parseSubscriptionUserinfo(headerValue); }

    public static int urlTest(String outboundsJSON) throws Exception { return OcboxCore.urlTest(outboundsJSON); }

}
