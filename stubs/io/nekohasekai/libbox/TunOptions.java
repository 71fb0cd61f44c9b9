// Stands in for libbox, the gomobile Android binding of the sing-box core: TunOptions, what the
// core asks the platform to build in openTun. The stand-in reads them from the config's "tun"
// inbound: address / inet4_address / inet6_address, mtu (default 9000), auto_route,
// route_address / inet4_route_address / inet6_route_address and the matching *_exclude_address
// lists, include_package, exclude_package, dns_mode (default ""). The DNS server address is the
// address after the first tun address of each family (172.19.0.1/30 gives 172.19.0.2). Every getter
// returns a fresh iterator.
package io.nekohasekai.libbox;

import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class TunOptions {
    private final List<RoutePrefix> inet4Address = new ArrayList<>(), inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4Route = new ArrayList<>(), inet6Route = new ArrayList<>();
    private final List<RoutePrefix> inet4Exclude = new ArrayList<>(), inet6Exclude = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>(), includePackage, excludePackage;
    private final int mtu;
    private final boolean autoRoute;
    private final String dnsMode;

    TunOptions(JsonObject inbound) throws Exception {
        split(BoxService.strings(inbound, "address", "inet4_address", "inet6_address"), inet4Address, inet6Address);
        if (inet4Address.isEmpty() && inet6Address.isEmpty()) throw new Exception("tun: missing address");
        split(BoxService.strings(inbound, "route_address", "inet4_route_address", "inet6_route_address"), inet4Route, inet6Route);
        split(BoxService.strings(inbound, "route_exclude_address", "inet4_route_exclude_address",
                "inet6_route_exclude_address"), inet4Exclude, inet6Exclude);
        mtu = inbound.has("mtu") ? inbound.get("mtu").getAsInt() : 9000;
        autoRoute = inbound.has("auto_route") && inbound.get("auto_route").getAsBoolean();
        dnsMode = inbound.has("dns_mode") ? inbound.get("dns_mode").getAsString() : "";
        includePackage = BoxService.strings(inbound, "include_package");
        excludePackage = BoxService.strings(inbound, "exclude_package");
        for (List<RoutePrefix> family : java.util.Arrays.asList(inet4Address, inet6Address)) {
            if (family.isEmpty()) continue;
            RoutePrefix first = family.get(0);
            byte[] ip = InetAddress.getByName(first.address()).getAddress();
            if (first.prefix() >= ip.length * 8) continue;
            for (int i = ip.length - 1; i >= 0 && ++ip[i] == 0; i--) ;
            dnsServers.add(InetAddress.getByAddress(ip).getHostAddress());
        }
    }

    private static void split(List<String> texts, List<RoutePrefix> v4, List<RoutePrefix> v6) throws Exception {
        for (String text : texts) {
            RoutePrefix p = RoutePrefix.parse(text);
            (p.address().contains(":") ? v6 : v4).add(p);
        }
    }

    /** Without route addresses, auto_route routes everything of a family the tun has an address in. */
    private static RoutePrefixIterator range(List<RoutePrefix> routes, List<RoutePrefix> addresses, String all) {
        if (!routes.isEmpty() || addresses.isEmpty()) return new RoutePrefixIterator(routes);
        return new RoutePrefixIterator(java.util.Collections.singletonList(new RoutePrefix(all, 0)));
    }

    public int getMTU() { return mtu; }
    public boolean getAutoRoute() { return autoRoute; }
    public StringBox getDNSMode() { return new StringBox(dnsMode); }
    public StringIterator getDNSServerAddress() { return new StringIterator(dnsServers); }
    public RoutePrefixIterator getInet4Address() { return new RoutePrefixIterator(inet4Address); }
    public RoutePrefixIterator getInet6Address() { return new RoutePrefixIterator(inet6Address); }
    public RoutePrefixIterator getInet4RouteAddress() { return new RoutePrefixIterator(inet4Route); }
    public RoutePrefixIterator getInet6RouteAddress() { return new RoutePrefixIterator(inet6Route); }
    public RoutePrefixIterator getInet4RouteExcludeAddress() { return new RoutePrefixIterator(inet4Exclude); }
    public RoutePrefixIterator getInet6RouteExcludeAddress() { return new RoutePrefixIterator(inet6Exclude); }
    /** Routes for systems without route exclusion; the stand-in does not subtract the exclusions. */
    public RoutePrefixIterator getInet4RouteRange() { return range(inet4Route, inet4Address, "0.0.0.0"); }
    public RoutePrefixIterator getInet6RouteRange() { return range(inet6Route, inet6Address, "::"); }
    public StringIterator getIncludePackage() { return new StringIterator(includePackage); }
    public StringIterator getExcludePackage() { return new StringIterator(excludePackage); }
}
