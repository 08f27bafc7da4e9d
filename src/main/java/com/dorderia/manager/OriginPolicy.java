package com.dorderia.manager;

import java.net.URI;
import java.util.Locale;

public final class OriginPolicy {
    private OriginPolicy() { }

    public static String origin(String raw, String officialDomain) {
        try {
            URI uri = new URI(raw.trim());
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || (uri.getRawPath() != null && !uri.getRawPath().isEmpty()
                    && !uri.getRawPath().equals("/"))) throw new Exception();
            String cleanHost = host.toLowerCase(Locale.ROOT);
            String domain = officialDomain.toLowerCase(Locale.ROOT);
            // The "." prefix stops "notexample.com" from passing as a subdomain of "example.com".
            if (!(cleanHost.equals(domain) || cleanHost.endsWith("." + domain))) throw new Exception();
            if (cleanHost.contains("..")) throw new Exception();
            return "https://" + cleanHost;
        } catch (Exception invalid) {
            throw new IllegalArgumentException("Şirketinizin geçerli HTTPS çalışma alanını yazın.");
        }
    }

    /** Accepts a workspace under the official domain, otherwise falls back to an independent host. */
    public static String resolve(String raw, String officialDomain) {
        try {
            return origin(raw, officialDomain);
        } catch (IllegalArgumentException rejected) {
            // When this fallback also fails, the caller sees independent's error message, not
            // origin's.
            return independent(raw);
        }
    }

    /** Accepts any valid HTTPS host, with optional port and no path, query or fragment. */
    public static String independent(String raw) {
        try {
            URI uri = new URI(raw.trim());
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || (uri.getRawPath() != null && !uri.getRawPath().isEmpty() && !uri.getRawPath().equals("/"))) {
                throw new Exception();
            }
            String cleanHost = host.toLowerCase(Locale.ROOT);
            // The host needs at least two labels of letters, digits and hyphens, and no label may
            // start or end with a hyphen. "localhost" and "erp_x.example.com" fail;
            // "erp.example.com" passes.
            if (!cleanHost.matches("[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+")
                    || cleanHost.contains("..")) {
                throw new Exception();
            }
            return "https://" + cleanHost + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        } catch (Exception invalid) {
            throw new IllegalArgumentException(
                    "Sunucu adresini https:// ile ve tam yazın (ör. https://erp.firmaniz.com).");
        }
    }

    public static boolean sameOrigin(String left, String right) {
        try {
            URI leftUri = new URI(left);
            URI rightUri = new URI(right);
            return "https".equalsIgnoreCase(leftUri.getScheme())
                    && leftUri.getHost().equalsIgnoreCase(rightUri.getHost())
                    && leftUri.getRawUserInfo() == null
                    && leftUri.getPort() == rightUri.getPort();
        } catch (Exception invalid) {
            return false;
        }
    }

    /**
     * True only for the same origin with a path of /odoo, a path under /odoo/, or a path under
     * /dorderia/. An empty path gives false.
     */
    public static boolean backend(String raw, String origin) {
        if (!sameOrigin(raw, origin)) return false;
        // getPath returns the decoded path, so percent-encoded characters are compared in decoded
        // form.
        String path = URI.create(raw).getPath();
        return path.equals("/odoo") || path.startsWith("/odoo/") || path.equals("/dorderia/app") || path.startsWith("/dorderia/");
    }
}
