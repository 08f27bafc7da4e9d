/*
 * Part of the stand-in server: a small JSON reader and writer over plain Java values (Map, List,
 * String, Long, Double, Boolean, null), so the server needs nothing beyond the JDK.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
    private final String text;
    private int at;

    private Json(String text) { this.text = text; }

    public static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.space();
        if (json.at != text.length()) throw json.fail();
        return value;
    }

    private IllegalArgumentException fail() { return new IllegalArgumentException("Bad JSON at " + at); }

    private void space() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }

    private Object value() {
        space();
        if (at >= text.length()) throw fail();
        char c = text.charAt(at);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            at++; space();
            if (text.charAt(at) == '}') { at++; return map; }
            while (true) {
                space(); String key = string(); space();
                if (text.charAt(at++) != ':') throw fail();
                map.put(key, value()); space();
                char next = text.charAt(at++);
                if (next == '}') return map;
                if (next != ',') throw fail();
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            at++; space();
            if (text.charAt(at) == ']') { at++; return list; }
            while (true) {
                list.add(value()); space();
                char next = text.charAt(at++);
                if (next == ']') return list;
                if (next != ',') throw fail();
            }
        }
        if (c == '"') return string();
        if (text.startsWith("true", at)) { at += 4; return true; }
        if (text.startsWith("false", at)) { at += 5; return false; }
        if (text.startsWith("null", at)) { at += 4; return null; }
        int start = at;
        while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
        String number = text.substring(start, at);
        if (number.isEmpty()) throw fail();
        // Any run of sign, digit, dot and exponent characters is taken as a number, so a leading
        // plus or leading zeros such as 01 are accepted, which standard JSON rejects.
        if (number.matches("-?\\d{1,18}")) return Long.parseLong(number);
        return Double.parseDouble(number);
    }

    private String string() {
        if (text.charAt(at++) != '"') throw fail();
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            if (c != '\\') { out.append(c); continue; }
            char e = text.charAt(at++);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                // Any other escaped character is kept as itself, so \x reads as x, whereas
                // standard JSON allows only the listed escapes plus quote, backslash and slash and
                // rejects the rest.
                default: out.append(e);
            }
        }
    }

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value == null) out.append("null");
        else if (value instanceof String) quote((String) value, out);
        else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // NaN and infinite values fall through to append(d) and come out as NaN or Infinity,
            // which standard JSON does not allow.
            if (d == Math.rint(d) && Math.abs(d) < 1e15) out.append((long) d).append(".0"); else out.append(d);
        } else if (value instanceof Number || value instanceof Boolean) out.append(value);
        else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                quote(String.valueOf(entry.getKey()), out); out.append(':'); write(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) { if (i > 0) out.append(','); write(list.get(i), out); }
            out.append(']');
        } else quote(value.toString(), out);
    }

    private static void quote(String value, StringBuilder out) {
        out.append('"');
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c == '\r') out.append("\\r");
            else if (c == '\t') out.append("\\t");
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }
}
