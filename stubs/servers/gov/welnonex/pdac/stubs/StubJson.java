// Stand-in helper: a tiny JSON reader and writer for the local test servers (PushServer,
// PortalServer), so they need nothing beyond the JDK.
package gov.welnonex.pdac.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON text to and from LinkedHashMap, ArrayList, String, Long, Double, Boolean and null. */
final class StubJson {

    private final String text;
    private int pos;

    private StubJson(String text) {
        this.text = text;
    }

    static Object parse(String text) {
        return new StubJson(text).value();
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    /** An object of the given key, value pairs, in that order. */
    static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof String) {
            String s = (String) value;
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c == '\n') {
                    sb.append("\\n");
                } else if (c == '\r') {
                    sb.append("\\r");
                } else if (c == '\t') {
                    sb.append("\\t");
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else if (value instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                write(sb, entry.getKey());
                sb.append(':');
                write(sb, entry.getValue());
                sb.append(',');
            }
            close(sb, '}');
        } else if (value instanceof List) {
            sb.append('[');
            for (Object item : (List<?>) value) {
                write(sb, item);
                sb.append(',');
            }
            close(sb, ']');
        } else {
            sb.append(value); // a number, a boolean or null
        }
    }

    /** Ends an object or array, dropping the comma after its last member. */
    private static void close(StringBuilder sb, char end) {
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.setLength(sb.length() - 1);
        }
        sb.append(end);
    }

    private Object value() {
        skipSpace();
        char c = text.charAt(pos);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (pos++; !skip('}'); skip(',')) {
                String key = (String) value();
                skip(':');
                map.put(key, value());
            }
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<Object>();
            for (pos++; !skip(']'); skip(',')) {
                list.add(value());
            }
            return list;
        }
        if (c == '"') {
            return string();
        }
        int start = pos;
        while (pos < text.length() && ",:]} \t\r\n".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        String word = text.substring(start, pos);
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        if (word.equals("null")) {
            return null;
        }
        return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : Double.valueOf(word);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /** Skips white space, then c if it comes next; true if it did. */
    private boolean skip(char c) {
        skipSpace();
        if (text.charAt(pos) != c) {
            return false;
        }
        pos++;
        return true;
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        for (pos++; text.charAt(pos) != '"'; pos++) {
            char c = text.charAt(pos);
            if (c == '\\') {
                c = text.charAt(++pos);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
                    pos += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            sb.append(c);
        }
        pos++;
        return sb.toString();
    }
}
