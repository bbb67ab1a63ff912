/*
 * Checks the resource-pack url and sha1 before PackSender builds a request from them. problem
 * names the first thing wrong, in words that read after "resource-pack.send is on but", or gives
 * null when both are usable.
 */
package dev.rennetro.tavernvine;

import java.net.URI;

/**
 * The rules a pack url and sha1 must meet. Pure, so they are testable
 * without a server.
 */
final class PackRules {

    private PackRules() {
    }

    /**
     * Null when {@code url} is an http(s) URL with a host and {@code sha1} is
     * 40 hex digits (the caller trims both and lower-cases the sha1); else why not.
     */
    static String problem(String url, String sha1) {
        if (url.isBlank()) return "resource-pack.url is empty";
        URI uri;
        // PackSender hands the url to URI.create, so whatever it refuses must be caught here.
        try { uri = URI.create(url); }
        catch (IllegalArgumentException e) { return "resource-pack.url is not a valid URL (" + url + ")"; }
        // A url with no scheme, such as example.com/pack.zip, fails here as well.
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            return "resource-pack.url is not an http(s) URL (" + url + ")";
        }
        // URI.create takes an authority that is not a server name, such as under_score.com, but
        // gives it no host.
        if (uri.getHost() == null) return "resource-pack.url has no host (" + url + ")";
        if (sha1.isEmpty()) return "resource-pack.sha1 is empty";
        // Lower-cased by the caller, so only 0-9 and a-f count as hex.
        if (!sha1.matches("[0-9a-f]{40}")) return "resource-pack.sha1 is not 40 hex digits";
        return null;
    }
}
