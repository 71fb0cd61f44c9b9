/*
 * A plain-Java stand-in for the native core behind Ocbox: share-link, subscription and
 * subscription-userinfo parsing, and building the sing-box config, done with Gson (and SnakeYAML
 * for Clash profiles). It exchanges the same JSON strings that earth.oneclick.core.CoreJson
 * writes and reads. urlTest only times a TCP connect to the node's server and port; the engine
 * that would fetch the test URL through the node is not rebuilt here.
 */
package io.nekohasekai.ocbox;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class OcboxCore {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Outbound types of a sing-box config that are not proxy nodes. */
    private static final Set<String> NOT_NODES = new HashSet<>(Arrays.asList("selector", "urltest", "direct", "block", "dns"));
    private static final Pattern LINK = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://");
    private static final Pattern IP_CIDR = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}(/\\d{1,2})?|[0-9a-fA-F]*:[0-9a-fA-F:.]*(/\\d{1,3})?");

    private OcboxCore() {
    }

    public static String coreVersion() {
        return "1.11.0-stub";
    }

    public static boolean looksLikeSubscriptionURL(String input) {
        String s = input == null ? "" : input.trim();
        if (!s.matches("(?i)https?://\\S+")) return false;
        try {
            return !new URL(s).getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** `upload=1; download=2; total=3; expire=4` → {upload, download, total, expire}; "" when no key is readable. */
    public static String parseSubscriptionUserinfo(String headerValue) {
        JsonObject usage = new JsonObject();
        for (String key : new String[]{"upload", "download", "total", "expire"}) usage.addProperty(key, 0L);
        boolean any = false;
        for (String part : (headerValue == null ? "" : headerValue).split("[;,]")) {
            String[] kv = part.split("=", 2);
            String key = kv[0].trim().toLowerCase();
            if (kv.length < 2 || !usage.has(key)) continue;
            try {
                usage.addProperty(key, new BigDecimal(kv[1].trim()).longValue());
                any = true;
            } catch (NumberFormatException ignored) {
            }
        }
        return any ? GSON.toJson(usage) : "";
    }

    // ---------------- share links ----------------

    /** One share link or one outbound JSON object → node {name, type, server, port, link, outbound}. */
    public static String parseLink(String link) throws Exception {
        return GSON.toJson(linkNode(link));
    }

    private static JsonObject linkNode(String link) throws Exception {
        String text = link == null ? "" : link.trim();
        if (text.startsWith("{")) return customNode(text);
        int colon = text.indexOf("://");
        String scheme = colon < 0 ? "" : text.substring(0, colon).toLowerCase();
        String rest = colon < 0 ? "" : text.substring(colon + 3);
        String name = "";
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            name = unescape(rest.substring(hash + 1)).trim();
            rest = rest.substring(0, hash);
        }
        JsonObject outbound;
        switch (scheme) {
            case "vmess":
                return vmessNode(text, rest);
            case "ss":
                outbound = shadowsocks(rest);
                break;
            case "trojan":
                outbound = trojan(rest);
                break;
            case "socks":
            case "socks5":
                outbound = socks(rest);
                break;
            default:
                throw new Exception(colon < 0 ? "not a share link" : "unsupported link type: " + scheme);
        }
        return node(name, text, outbound);
    }

    private static JsonObject customNode(String text) throws Exception {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(text);
        } catch (RuntimeException e) {
            throw new Exception("malformed JSON: " + e.getMessage());
        }
        if (!parsed.isJsonObject() || str(parsed.getAsJsonObject(), "type").isEmpty()) {
            throw new Exception("JSON is not an outbound object with a type");
        }
        JsonObject outbound = parsed.getAsJsonObject();
        return node(str(outbound, "tag").isEmpty() && str(outbound, "server").isEmpty() ? str(outbound, "type") : str(outbound, "tag"), "", outbound);
    }

    /** v2rayN style: base64 of {add, port, id, aid, scy, net, type, host, path, tls, sni, ps}. */
    private static JsonObject vmessNode(String link, String body) throws Exception {
        String json = unbase64(body);
        JsonObject v;
        try {
            v = JsonParser.parseString(json == null ? "" : json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Exception("vmess link is not base64 JSON");
        }
        JsonObject out = base("vmess", str(v, "add"), port(str(v, "port")));
        String uuid = str(v, "id").trim();
        if (uuid.isEmpty()) throw new Exception("vmess link has no id");
        out.addProperty("uuid", uuid);
        out.addProperty("security", str(v, "scy").isEmpty() ? "auto" : str(v, "scy"));
        out.addProperty("alter_id", str(v, "aid").isEmpty() ? 0 : number(str(v, "aid"), "aid"));
        String net = str(v, "net").isEmpty() ? "tcp" : str(v, "net");
        String host = str(v, "host");
        boolean tls = "tls".equals(str(v, "tls"));
        JsonObject transport = null;
        if (net.equals("ws") || net.equals("httpupgrade")) {
            transport = transport(net, str(v, "path"), host);
        } else if (net.equals("h2") || net.equals("http") || (net.equals("tcp") && "http".equals(str(v, "type")))) {
            transport = transport("http", str(v, "path"), null);
            JsonArray hosts = new JsonArray();
            for (String h : host.split(",")) if (!h.trim().isEmpty()) hosts.add(h.trim());
            if (hosts.size() > 0) transport.add("host", hosts);
        } else if (net.equals("grpc")) {
            transport = new JsonObject();
            transport.addProperty("type", "grpc");
            if (!str(v, "path").isEmpty()) transport.addProperty("service_name", str(v, "path"));
        } else if (net.equals("quic")) {
            transport = new JsonObject();
            transport.addProperty("type", "quic");
        } else if (!net.equals("tcp")) {
            throw new Exception("unsupported vmess network: " + net);
        }
        if (tls) out.add("tls", tls(str(v, "sni"), false));
        if (transport != null) out.add("transport", transport);
        return node(str(v, "ps"), link, defaultSni(out));
    }

    /** SIP002 `base64(method:password)@host:port` or url-encoded userinfo, or legacy `base64(method:password@host:port)`. */
    private static JsonObject shadowsocks(String rest) throws Exception {
        String query = "";
        int q = rest.indexOf('?');
        if (q >= 0) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        if (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        if (rest.indexOf('@') < 0) {
            String decoded = unbase64(rest);
            if (decoded == null || decoded.indexOf('@') < 0) throw new Exception("malformed ss link");
            rest = decoded;
        }
        int at = rest.lastIndexOf('@');
        String user = rest.substring(0, at);
        if (user.indexOf(':') < 0 && !user.toUpperCase().contains("%3A")) {
            user = unbase64(unescape(user));
            if (user == null) throw new Exception("malformed ss userinfo");
        } else {
            user = unescape(user);
        }
        int colon = user.indexOf(':');
        if (colon <= 0) throw new Exception("ss link has no method");
        JsonObject out = hostPort("shadowsocks", rest.substring(at + 1));
        out.addProperty("method", user.substring(0, colon));
        out.addProperty("password", user.substring(colon + 1));
        String plugin = param(query, "plugin");
        if (!plugin.isEmpty()) {
            int semi = plugin.indexOf(';');
            String pluginName = semi < 0 ? plugin : plugin.substring(0, semi);
            out.addProperty("plugin", pluginName.equals("simple-obfs") ? "obfs-local" : pluginName);
            if (semi >= 0) out.addProperty("plugin_opts", plugin.substring(semi + 1));
        }
        return out;
    }

    /** `password@host:port?sni=..&type=ws|grpc&host=..&path=..&serviceName=..&allowInsecure=1`. */
    private static JsonObject trojan(String rest) throws Exception {
        String query = "";
        int q = rest.indexOf('?');
        if (q >= 0) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        int at = rest.lastIndexOf('@');
        if (at <= 0) throw new Exception("trojan link has no password");
        JsonObject out = hostPort("trojan", rest.substring(at + 1).replaceAll("/$", ""));
        out.addProperty("password", unescape(rest.substring(0, at)));
        String type = param(query, "type");
        String host = param(query, "host");
        String sni = param(query, "sni").isEmpty() ? param(query, "peer") : param(query, "sni");
        boolean insecure = "1".equals(param(query, "allowInsecure")) || "1".equals(param(query, "insecure"));
        out.add("tls", tls(sni, insecure));
        if (type.equals("ws") || type.equals("httpupgrade")) {
            out.add("transport", transport(type, param(query, "path"), host));
        } else if (type.equals("grpc")) {
            JsonObject t = new JsonObject();
            t.addProperty("type", "grpc");
            if (!param(query, "serviceName").isEmpty()) t.addProperty("service_name", param(query, "serviceName"));
            out.add("transport", t);
        } else if (!type.isEmpty() && !type.equals("tcp")) {
            throw new Exception("unsupported trojan type: " + type);
        }
        return defaultSni(out);
    }

    /** `host:port`, optionally with `user:pass@` or `base64(user:pass)@`. */
    private static JsonObject socks(String rest) throws Exception {
        rest = rest.replaceAll("\\?.*$", "").replaceAll("/$", "");
        int at = rest.lastIndexOf('@');
        JsonObject out = hostPort("socks", rest.substring(at + 1));
        if (at > 0) {
            String user = rest.substring(0, at);
            String decoded = user.indexOf(':') < 0 ? unbase64(user) : null;
            user = decoded != null && decoded.indexOf(':') >= 0 ? decoded : unescape(user);
            int colon = user.indexOf(':');
            out.addProperty("username", colon < 0 ? user : user.substring(0, colon));
            if (colon >= 0) out.addProperty("password", user.substring(colon + 1));
        }
        return out;
    }

    // ---------------- subscriptions ----------------

    /** Body text → {format: sing-box|clash|links, nodes, skipped: [{name, reason}], urltest_url}. */
    public static String parseSubscription(String payload) throws Exception {
        String body = payload == null ? "" : payload.replace("\uFEFF", "").trim();
        JsonArray nodes = new JsonArray();
        JsonArray skipped = new JsonArray();
        JsonObject config = singBox(body);
        if (config != null) {
            return result("sing-box", nodes, skipped, singBoxNodes(config, nodes, skipped));
        }
        Map<?, ?> clash = clash(body);
        if (clash != null) {
            return result("clash", nodes, skipped, clashNodes(clash, Collections.<String>emptySet(), nodes, skipped));
        }
        List<String> links = links(body);
        if (links.isEmpty()) links = links(unbase64(body) == null ? "" : unbase64(body));
        if (links.isEmpty()) throw new Exception("no share links, sing-box config or Clash profile found");
        for (String line : links) {
            try {
                nodes.add(linkNode(line));
            } catch (Exception e) {
                int hash = line.indexOf('#');
                String name = hash >= 0 ? unescape(line.substring(hash + 1)) : line.length() > 48 ? line.substring(0, 48) + "…" : line;
                skipped.add(skip(name, e.getMessage()));
            }
        }
        return result("links", nodes, skipped, "");
    }

    /** The lines that start with a URL scheme. */
    private static List<String> links(String text) {
        List<String> links = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            if (LINK.matcher(line.trim()).lookingAt()) links.add(line.trim());
        }
        return links;
    }

    /** A sing-box config's nodes plus the Clash proxies whose server and port it lacks; result as in parseSubscription, format sing-box. */
    public static String applyClashProfile(String optionsJSON, String profileJSON) throws Exception {
        JsonObject config = singBox(optionsJSON == null ? "" : optionsJSON.replace("\uFEFF", "").trim());
        if (config == null) throw new Exception("not a sing-box config");
        Map<?, ?> clash = clash(profileJSON == null ? "" : profileJSON.replace("\uFEFF", "").trim());
        if (clash == null) throw new Exception("not a Clash profile");
        JsonArray nodes = new JsonArray();
        JsonArray skipped = new JsonArray();
        String url = singBoxNodes(config, nodes, skipped);
        Set<String> known = new HashSet<>();
        for (JsonElement n : nodes) known.add(key(str(n.getAsJsonObject(), "server"), str(n.getAsJsonObject(), "port")));
        String clashUrl = clashNodes(clash, known, nodes, skipped);
        return result("sing-box", nodes, skipped, url.isEmpty() ? clashUrl : url);
    }

    private static JsonObject singBox(String body) {
        if (!body.startsWith("{")) return null;
        try {
            JsonObject config = JsonParser.parseString(body).getAsJsonObject();
            return config.has("outbounds") && config.get("outbounds").isJsonArray() ? config : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Fills nodes/skipped from the config's outbounds; returns the first urltest outbound's url or "". */
    private static String singBoxNodes(JsonObject config, JsonArray nodes, JsonArray skipped) {
        String url = "";
        for (JsonElement e : config.getAsJsonArray("outbounds")) {
            if (!e.isJsonObject()) continue;
            JsonObject outbound = e.getAsJsonObject().deepCopy();
            String type = str(outbound, "type");
            String name = outbound.has("tag") ? str(outbound, "tag") : type;
            if (type.equals("urltest") && url.isEmpty()) url = str(outbound, "url");
            if (NOT_NODES.contains(type)) continue;
            if (type.isEmpty()) {
                skipped.add(skip(name, "outbound has no type"));
            } else if (outbound.has("detour")) {
                skipped.add(skip(name, "chained through detour " + str(outbound, "detour") + ", not supported"));
            } else {
                outbound.remove("tag");
                nodes.add(node(name, "", outbound));
            }
        }
        if (config.get("endpoints") instanceof JsonArray) {
            for (JsonElement e : config.getAsJsonArray("endpoints")) {
                if (e.isJsonObject()) skipped.add(skip(str(e.getAsJsonObject(), "tag"), "endpoint " + str(e.getAsJsonObject(), "type") + " not supported"));
            }
        }
        return url;
    }

    private static Map<?, ?> clash(String body) {
        if (!body.contains("proxies")) return null;
        try {
            Object doc = new Yaml(new SafeConstructor(new LoaderOptions())).load(body);
            return doc instanceof Map && ((Map<?, ?>) doc).get("proxies") instanceof List ? (Map<?, ?>) doc : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Fills nodes/skipped from the profile's proxies, leaving out those whose server:port is in skip; returns the first url-test group's url or "". */
    private static String clashNodes(Map<?, ?> profile, Set<String> skip, JsonArray nodes, JsonArray skipped) {
        for (Object o : (List<?>) profile.get("proxies")) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> p = (Map<?, ?>) o;
            if (skip.contains(key(ystr(p, "server"), ystr(p, "port")))) continue;
            try {
                JsonObject outbound = clashOutbound(p);
                nodes.add(node(ystr(p, "name"), "", outbound));
            } catch (Exception e) {
                skipped.add(skip(ystr(p, "name"), e.getMessage()));
            }
        }
        if (profile.get("proxy-groups") instanceof List) {
            for (Object g : (List<?>) profile.get("proxy-groups")) {
                if (g instanceof Map && "url-test".equals(ystr((Map<?, ?>) g, "type")) && !ystr((Map<?, ?>) g, "url").isEmpty()) {
                    return ystr((Map<?, ?>) g, "url");
                }
            }
        }
        return "";
    }

    private static JsonObject clashOutbound(Map<?, ?> p) throws Exception {
        String type = ystr(p, "type");
        String network = ystr(p, "network");
        JsonObject out;
        switch (type) {
            case "vmess":
                out = base("vmess", ystr(p, "server"), port(ystr(p, "port")));
                if (ystr(p, "uuid").isEmpty()) throw new Exception("vmess proxy has no uuid");
                out.addProperty("uuid", ystr(p, "uuid"));
                out.addProperty("security", ystr(p, "cipher").isEmpty() ? "auto" : ystr(p, "cipher"));
                out.addProperty("alter_id", ystr(p, "alterId").isEmpty() ? 0 : number(ystr(p, "alterId"), "alterId"));
                if ("true".equals(ystr(p, "tls"))) out.add("tls", tls(ystr(p, "servername"), "true".equals(ystr(p, "skip-cert-verify"))));
                break;
            case "ss":
                out = base("shadowsocks", ystr(p, "server"), port(ystr(p, "port")));
                out.addProperty("method", ystr(p, "cipher"));
                out.addProperty("password", ystr(p, "password"));
                Map<?, ?> opts = ymap(p, "plugin-opts");
                if (ystr(p, "plugin").equals("obfs")) {
                    out.addProperty("plugin", "obfs-local");
                    out.addProperty("plugin_opts", "obfs=" + ystr(opts, "mode") + (ystr(opts, "host").isEmpty() ? "" : ";obfs-host=" + ystr(opts, "host")));
                } else if (ystr(p, "plugin").equals("v2ray-plugin")) {
                    out.addProperty("plugin", "v2ray-plugin");
                    out.addProperty("plugin_opts", "mode=websocket;host=" + ystr(opts, "host") + ";path=" + ystr(opts, "path") + ("true".equals(ystr(opts, "tls")) ? ";tls" : ""));
                } else if (!ystr(p, "plugin").isEmpty()) {
                    throw new Exception("unsupported ss plugin: " + ystr(p, "plugin"));
                }
                break;
            case "trojan":
                out = base("trojan", ystr(p, "server"), port(ystr(p, "port")));
                out.addProperty("password", ystr(p, "password"));
                out.add("tls", tls(ystr(p, "sni"), "true".equals(ystr(p, "skip-cert-verify"))));
                break;
            case "socks5":
                out = base("socks", ystr(p, "server"), port(ystr(p, "port")));
                if (!ystr(p, "username").isEmpty()) out.addProperty("username", ystr(p, "username"));
                if (!ystr(p, "password").isEmpty()) out.addProperty("password", ystr(p, "password"));
                return out;
            default:
                throw new Exception("unsupported type: " + type);
        }
        if (network.equals("ws")) {
            Map<?, ?> ws = ymap(p, "ws-opts");
            out.add("transport", transport("ws", ystr(ws, "path"), ystr(ymap(ws, "headers"), "Host")));
        } else if (network.equals("h2") || network.equals("http")) {
            Map<?, ?> h = ymap(p, network + "-opts");
            Object path = h.get("path");
            JsonObject t = transport("http", path instanceof List ? ((List<?>) path).isEmpty() ? "" : String.valueOf(((List<?>) path).get(0)) : ystr(h, "path"), null);
            Object host = network.equals("h2") ? h.get("host") : ymap(h, "headers").get("Host");
            JsonArray hosts = new JsonArray();
            for (Object x : host instanceof List ? (List<?>) host : host == null ? Collections.emptyList() : Collections.singletonList(host)) hosts.add(String.valueOf(x));
            if (hosts.size() > 0) t.add("host", hosts);
            out.add("transport", t);
        } else if (network.equals("grpc")) {
            JsonObject t = new JsonObject();
            t.addProperty("type", "grpc");
            String service = ystr(ymap(p, "grpc-opts"), "grpc-service-name");
            if (!service.isEmpty()) t.addProperty("service_name", service);
            out.add("transport", t);
        } else if (!network.isEmpty() && !network.equals("tcp")) {
            throw new Exception("unsupported network: " + network);
        }
        return defaultSni(out);
    }

    // ---------------- config ----------------

    /**
     * {nodes: [{id, node}], selected, mode, rules: {proxy, direct}, rule_set_dir, inbound, disable_ipv6,
     * urltest_url?, mixed_port?, include_package? | exclude_package?} → {config, dropped: [{id, reason}], selected}.
     */
    public static String buildConfig(String subscriptionPayload) throws Exception {
        JsonObject req = JsonParser.parseString(subscriptionPayload).getAsJsonObject();
        JsonArray outbounds = new JsonArray();
        JsonArray tags = new JsonArray();
        JsonArray dropped = new JsonArray();
        Set<String> kept = new HashSet<>();
        for (JsonElement e : array(req, "nodes")) {
            JsonObject entry = e.getAsJsonObject();
            String id = str(entry, "id");
            JsonObject node = entry.get("node") instanceof JsonObject ? entry.getAsJsonObject("node") : new JsonObject();
            JsonObject outbound = node.get("outbound") instanceof JsonObject ? node.getAsJsonObject("outbound").deepCopy() : null;
            String reason = outbound == null ? "node has no outbound" : str(outbound, "type").isEmpty() ? "outbound has no type"
                    : NOT_NODES.contains(str(outbound, "type")) ? "outbound type " + str(outbound, "type") + " is not a proxy" : "";
            if (!reason.isEmpty()) {
                JsonObject d = new JsonObject();
                d.addProperty("id", id);
                d.addProperty("reason", reason);
                dropped.add(d);
                continue;
            }
            outbound.addProperty("tag", Ocbox.NodeTagPrefix + id);
            outbounds.add(outbound);
            tags.add(Ocbox.NodeTagPrefix + id);
            kept.add(id);
        }
        if (tags.size() == 0) {
            throw new Exception("no usable node" + (dropped.size() > 0 ? ": " + str(dropped.get(0).getAsJsonObject(), "reason") : ""));
        }
        String selected = kept.contains(str(req, "selected")) ? str(req, "selected") : Ocbox.SelectedAuto;

        JsonObject proxy = new JsonObject();
        proxy.addProperty("type", "selector");
        proxy.addProperty("tag", Ocbox.TagProxy);
        JsonArray choices = new JsonArray();
        choices.add(Ocbox.TagAuto);
        choices.addAll(tags);
        proxy.add("outbounds", choices);
        proxy.addProperty("default", selected.equals(Ocbox.SelectedAuto) ? Ocbox.TagAuto : Ocbox.NodeTagPrefix + selected);
        JsonObject auto = new JsonObject();
        auto.addProperty("type", "urltest");
        auto.addProperty("tag", Ocbox.TagAuto);
        auto.add("outbounds", tags);
        if (!str(req, "urltest_url").isEmpty()) auto.addProperty("url", str(req, "urltest_url"));
        JsonObject direct = new JsonObject();
        direct.addProperty("type", "direct");
        direct.addProperty("tag", Ocbox.TagDirect);
        JsonArray allOutbounds = new JsonArray();
        allOutbounds.add(proxy);
        allOutbounds.add(auto);
        allOutbounds.addAll(outbounds);
        allOutbounds.add(direct);

        String mode = str(req, "mode");
        boolean noIpv6 = !req.has("disable_ipv6") || req.get("disable_ipv6").getAsBoolean();
        JsonObject inbound = new JsonObject();
        if ("mixed".equals(str(req, "inbound"))) {
            inbound.addProperty("type", "mixed");
            inbound.addProperty("tag", "mixed-in");
            inbound.addProperty("listen", "127.0.0.1");
            inbound.addProperty("listen_port", req.has("mixed_port") ? req.get("mixed_port").getAsInt() : 10808);
        } else {
            inbound.addProperty("type", "tun");
            inbound.addProperty("tag", "tun-in");
            JsonArray address = new JsonArray();
            address.add("172.19.0.1/30");
            if (!noIpv6) address.add("fdfe:dcba:9876::1/126");
            inbound.add("address", address);
            inbound.addProperty("auto_route", true);
            inbound.addProperty("strict_route", true);
            if (req.has("include_package")) inbound.add("include_package", req.get("include_package"));
            else if (req.has("exclude_package")) inbound.add("exclude_package", req.get("exclude_package"));
        }
        JsonArray inbounds = new JsonArray();
        inbounds.add(inbound);

        JsonArray rules = new JsonArray();
        rules.add(obj("action", "sniff"));
        JsonObject hijack = obj("action", "hijack-dns");
        hijack.addProperty("protocol", "dns");
        rules.add(hijack);
        JsonObject route = new JsonObject();
        JsonArray dnsRules = new JsonArray();
        JsonObject anyOutbound = obj("outbound", "any");
        anyOutbound.addProperty("server", "local");
        dnsRules.add(anyOutbound);
        if (Ocbox.TagAuto.equals(mode)) {
            JsonObject privateIp = obj("outbound", Ocbox.TagDirect);
            privateIp.addProperty("ip_is_private", true);
            rules.add(privateIp);
            JsonObject userRules = req.get("rules") instanceof JsonObject ? req.getAsJsonObject("rules") : new JsonObject();
            addUserRules(rules, userRules, "proxy", Ocbox.TagProxy);
            addUserRules(rules, userRules, "direct", Ocbox.TagDirect);
            JsonArray sets = new JsonArray();
            JsonArray setTags = new JsonArray();
            for (String tag : new String[]{"geosite-cn", "geoip-cn"}) {
                JsonObject set = obj("tag", tag);
                set.addProperty("type", "local");
                set.addProperty("format", "binary");
                set.addProperty("path", new File(str(req, "rule_set_dir"), tag + ".srs").getPath());
                sets.add(set);
                setTags.add(tag);
            }
            JsonObject cn = obj("outbound", Ocbox.TagDirect);
            cn.add("rule_set", setTags);
            rules.add(cn);
            route.add("rule_set", sets);
            JsonObject cnDns = obj("rule_set", "geosite-cn");
            cnDns.addProperty("server", "local");
            dnsRules.add(cnDns);
        }
        route.add("rules", rules);
        route.addProperty("final", Ocbox.TagDirect.equals(mode) ? Ocbox.TagDirect : Ocbox.TagProxy);
        route.addProperty("auto_detect_interface", true);

        JsonObject dns = new JsonObject();
        JsonArray servers = new JsonArray();
        JsonObject remote = obj("tag", "remote");
        remote.addProperty("address", "tls://8.8.8.8");
        remote.addProperty("detour", Ocbox.TagProxy);
        JsonObject local = obj("tag", "local");
        local.addProperty("address", "223.5.5.5");
        local.addProperty("detour", Ocbox.TagDirect);
        servers.add(remote);
        servers.add(local);
        dns.add("servers", servers);
        dns.add("rules", dnsRules);
        dns.addProperty("final", Ocbox.TagDirect.equals(mode) ? "local" : "remote");
        if (noIpv6) dns.addProperty("strategy", "prefer_ipv4");

        JsonObject config = new JsonObject();
        config.add("log", obj("level", "warn"));
        config.add("dns", dns);
        config.add("inbounds", inbounds);
        config.add("outbounds", allOutbounds);
        config.add("route", route);

        JsonObject result = new JsonObject();
        result.addProperty("config", GSON.toJson(config));
        result.add("dropped", dropped);
        result.addProperty("selected", selected);
        return GSON.toJson(result);
    }

    /** A user rule is routed by its form: IP or CIDR → ip_cidr, dotted name → domain_suffix, else domain_keyword. */
    private static void addUserRules(JsonArray rules, JsonObject userRules, String key, String outbound) {
        JsonArray cidr = new JsonArray();
        JsonArray suffix = new JsonArray();
        JsonArray keyword = new JsonArray();
        for (JsonElement e : array(userRules, key)) {
            String r = e.getAsString().trim();
            if (r.isEmpty()) continue;
            if (IP_CIDR.matcher(r).matches()) cidr.add(r.contains("/") ? r : r + (r.contains(":") ? "/128" : "/32"));
            else if (r.contains(".")) suffix.add(r.startsWith(".") ? r.substring(1) : r);
            else keyword.add(r);
        }
        String[] names = {"ip_cidr", "domain_suffix", "domain_keyword"};
        JsonArray[] lists = {cidr, suffix, keyword};
        for (int i = 0; i < names.length; i++) {
            if (lists[i].size() == 0) continue;
            JsonObject rule = obj("outbound", outbound);
            rule.add(names[i], lists[i]);
            rules.add(rule);
        }
    }

    // ---------------- url test ----------------

    /** {node, timeout_ms, dns?, url?} → milliseconds to open a TCP connection to the node's server:port. */
    public static int urlTest(String outboundsJSON) throws Exception {
        JsonObject req = JsonParser.parseString(outboundsJSON).getAsJsonObject();
        JsonObject node = req.get("node") instanceof JsonObject ? req.getAsJsonObject("node") : new JsonObject();
        JsonObject outbound = node.get("outbound") instanceof JsonObject ? node.getAsJsonObject("outbound") : node;
        String server = str(outbound, "server").isEmpty() ? str(node, "server") : str(outbound, "server");
        String port = str(outbound, "server_port").isEmpty() ? str(node, "port") : str(outbound, "server_port");
        if (server.isEmpty() || port.isEmpty()) throw new Exception("node has no server and port");
        int timeout = req.has("timeout_ms") ? req.get("timeout_ms").getAsInt() : 5000;
        InetSocketAddress address = new InetSocketAddress(server, port(port));
        if (address.isUnresolved()) throw new Exception("cannot resolve " + server);
        try (Socket socket = new Socket()) {
            long start = System.nanoTime();
            socket.connect(address, timeout);
            return (int) Math.max(1, (System.nanoTime() - start) / 1_000_000);
        }
    }

    // ---------------- helpers ----------------

    /** Node {name, type, server, port, link, outbound}; an empty name becomes server:port. */
    private static JsonObject node(String name, String link, JsonObject outbound) {
        String server = str(outbound, "server");
        int port = str(outbound, "server_port").matches("\\d{1,5}") ? Integer.parseInt(str(outbound, "server_port")) : 0;
        JsonObject node = obj("name", name.isEmpty() ? server + ":" + port : name);
        node.addProperty("type", str(outbound, "type"));
        node.addProperty("server", server);
        node.addProperty("port", port);
        node.addProperty("link", link);
        node.add("outbound", outbound);
        return node;
    }

    private static JsonObject base(String type, String server, int port) throws Exception {
        if (server.trim().isEmpty()) throw new Exception("missing server address");
        JsonObject out = obj("type", type);
        out.addProperty("server", server.trim());
        out.addProperty("server_port", port);
        return out;
    }

    /** `host:port` or `[v6]:port` → outbound base. */
    private static JsonObject hostPort(String type, String hostPort) throws Exception {
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0 || hostPort.indexOf(']') > colon) throw new Exception("missing port in " + hostPort);
        String host = hostPort.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        return base(type, host, port(hostPort.substring(colon + 1)));
    }

    private static int port(String text) throws Exception {
        int port = number(text, "port");
        if (port < 1 || port > 65535) throw new Exception("port out of range: " + text);
        return port;
    }

    private static int number(String text, String what) throws Exception {
        if (text.trim().isEmpty()) throw new Exception("missing " + what);
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new Exception("bad " + what + ": " + text);
        }
    }

    private static JsonObject tls(String serverName, boolean insecure) {
        JsonObject tls = new JsonObject();
        tls.addProperty("enabled", true);
        if (!serverName.isEmpty()) tls.addProperty("server_name", serverName);
        if (insecure) tls.addProperty("insecure", true);
        return tls;
    }

    /** With TLS but no server_name, the transport's Host (ws headers.Host, or the first http/httpupgrade host) becomes the SNI. */
    private static JsonObject defaultSni(JsonObject out) {
        JsonObject tls = out.get("tls") instanceof JsonObject ? out.getAsJsonObject("tls") : null;
        JsonObject t = out.get("transport") instanceof JsonObject ? out.getAsJsonObject("transport") : null;
        if (tls == null || t == null || tls.has("server_name")) return out;
        String host = t.get("headers") instanceof JsonObject ? str(t.getAsJsonObject("headers"), "Host")
                : t.get("host") instanceof JsonArray ? array(t, "host").get(0).getAsString() : str(t, "host");
        if (!host.isEmpty()) tls.addProperty("server_name", host);
        return out;
    }

    /** ws / httpupgrade / http transport with optional path and Host (as headers.Host for ws, host otherwise). */
    private static JsonObject transport(String type, String path, String host) {
        JsonObject t = obj("type", type);
        if (!path.isEmpty()) t.addProperty("path", path);
        if (host != null && !host.isEmpty()) {
            if (type.equals("ws")) t.add("headers", obj("Host", host));
            else t.addProperty("host", host);
        }
        return t;
    }

    private static String result(String format, JsonArray nodes, JsonArray skipped, String urlTestUrl) {
        JsonObject r = obj("format", format);
        r.add("nodes", nodes);
        r.add("skipped", skipped);
        r.addProperty("urltest_url", urlTestUrl);
        return GSON.toJson(r);
    }

    private static JsonObject skip(String name, String reason) {
        JsonObject s = obj("name", name);
        s.addProperty("reason", reason == null ? "unreadable" : reason);
        return s;
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static String key(String server, String port) {
        return server.trim().toLowerCase() + ":" + port.trim();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String ystr(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v == null || v instanceof Map || v instanceof List ? "" : String.valueOf(v);
    }

    private static Map<?, ?> ymap(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v instanceof Map ? (Map<?, ?>) v : Collections.emptyMap();
    }

    /** Query parameter value, percent-decoded; "" when absent. */
    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return unescape(pair.substring(eq + 1));
        }
        return "";
    }

    /** Percent-decoding that keeps a literal '+'. */
    private static String unescape(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** Standard or URL-safe base64, padding optional; null when it is not base64. */
    private static String unbase64(String text) {
        String t = text.replaceAll("\\s", "").replace('-', '+').replace('_', '/').replaceAll("=+$", "");
        try {
            return t.isEmpty() ? null : new String(Base64.getDecoder().decode(t), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
