/*
 * Validates one trimmed contact value by type and returns a tel:, mailto:, or http/https URI
 * string. Any rejection throws IllegalArgumentException with a user-facing message. An unknown
 * type still passes the shared length and control-character checks before it fails.
 */
package com.dorderia.manager;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

/** Kullanıcı tarafından girilen ham iletişim değerini güvenli bir URI'ye çevirir. */
final class ContactLinks {

    static String uri(String type, String value) {
        if (value == null)
            throw new IllegalArgumentException("Adres boş.");
        String cleaned = value.trim();
        if (cleaned.length() > 2048 || cleaned.matches("(?s).*[\\p{Cntrl}].*"))
            throw new IllegalArgumentException("Adres geçersiz.");
        if (type.equals("phone")) {
            // Strips spaces, parentheses, dots and hyphens. For example, "+1 (555) 010-0000"
            // becomes "+15550100000", which must then have 3 to 20 digits after an optional plus
            // sign.
            String phone = cleaned.replaceAll("[ ()\\.-]", "");
            if (!phone.matches("\\+?[0-9]{3,20}"))
                throw new IllegalArgumentException("Telefon numarasını kontrol edin.");
            return "tel:" + phone;
        }
        if (type.equals("email")) {
            // Requires a final dot label of 2 to 63 letters and at most 254 characters overall.
            if (!cleaned.matches(
                    "[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9.-]*" +
                    "[A-Za-z0-9])?\\.[A-Za-z]{2,63}") || cleaned.length() > 254)
                throw new IllegalArgumentException("E-posta adresini kontrol edin.");
            try {
                int separator = cleaned.indexOf('@');
                String local = URLEncoder.encode(
                        cleaned.substring(0, separator), "UTF-8").replace("+",
                                "%20");
                return "mailto:" + local + cleaned.substring(separator);
            } catch (UnsupportedEncodingException error) {
                throw new IllegalArgumentException("E-posta kodlanamadı.");
            }
        }
        if (!type.equals("website"))
            throw new IllegalArgumentException("Desteklenmeyen bağlantı.");
        String candidate = cleaned.contains("://") ? cleaned : "https://" + cleaned;
        try {
            URI uri = new URI(candidate);
            String scheme = uri.getScheme();
            // Rejects other schemes, a missing host and embedded user info. getPort returns -1
            // when no port is given.
            if ((!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) ||
                    uri.getHost() == null || uri.getUserInfo() != null ||
                    uri.getPort() < -1 || uri.getPort() > 65535)
                throw new Exception();
            // toASCIIString percent-encodes any non-ASCII characters.
            return uri.toASCIIString();
        } catch (Exception error) {
            throw new IllegalArgumentException("Web adresini kontrol edin.");
        }
    }
}
