// Stand-in for java.util.Json, the JSON object class of the JNIOR device's JVM (JANOS).
package java.util;

public class Json {

    private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    public Json() {
    }

    /** Parses a JSON object; throws IllegalArgumentException on bad text. */
    public Json(String text) {
        Parser p = new Parser(text);
        p.skip();
        Object v = p.value();
        p.skip();
        if (!(v instanceof Json) || p.pos != text.length())
            throw p.error("not a JSON object");
        map.putAll(((Json) v).map);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    public String[] keyarray() {
        return map.keySet().toArray(new String[0]);
    }

    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    public String getString(String key) {
        Object v = map.get(key);
        return v == null ? null : v instanceof Object[] ? write((Object[]) v) : v.toString();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        Object v = map.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        if (v instanceof String) {
            try { return (long) Double.parseDouble(((String) v).trim()); } catch (NumberFormatException e) { return 0; }
        }
        return 0;
    }

    public double getDouble(String key) {
        Object v = map.get(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        if (v instanceof String) {
            try { return Double.parseDouble(((String) v).trim()); } catch (NumberFormatException e) { return 0; }
        }
        return 0;
    }

    public boolean getBoolean(String key) {
        Object v = map.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        if (v instanceof String) return Boolean.parseBoolean(((String) v).trim());
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            quote(sb, e.getKey());
            sb.append(':');
            write(sb, e.getValue());
        }
        return sb.append('}').toString();
    }

    private static String write(Object[] arr) {
        StringBuilder sb = new StringBuilder();
        write(sb, arr);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Json || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            sb.append(Double.isFinite(d) ? v.toString() : "null");
        } else if (v instanceof Number) {
            sb.append(v);
        } else if (v instanceof Object[]) {
            sb.append('[');
            Object[] arr = (Object[]) v;
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) sb.append(',');
                write(sb, arr[i]);
            }
            sb.append(']');
        } else {
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    private static class Parser {
        final String s;
        int pos;

        Parser(String s) {
            if (s == null) throw new IllegalArgumentException("null JSON text");
            this.s = s;
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("Bad JSON (" + what + ") at " + pos);
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        char peek() {
            if (pos >= s.length()) throw error("unexpected end");
            return s.charAt(pos);
        }

        void expect(char c) {
            skip();
            if (peek() != c) throw error("expected '" + c + "'");
            pos++;
        }

        Object value() {
            skip();
            char c = peek();
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (s.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
            if (s.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
            if (s.startsWith("null", pos)) { pos += 4; return null; }
            return number();
        }

        Json object() {
            Json j = new Json();
            pos++;
            skip();
            if (peek() == '}') { pos++; return j; }
            while (true) {
                skip();
                if (peek() != '"') throw error("expected key");
                String key = string();
                expect(':');
                j.map.put(key, value());
                skip();
                char c = peek();
                pos++;
                if (c == '}') return j;
                if (c != ',') throw error("expected ',' or '}'");
            }
        }

        Object[] array() {
            ArrayList<Object> list = new ArrayList<>();
            pos++;
            skip();
            if (peek() == ']') pos++;
            else while (true) {
                list.add(value());
                skip();
                char c = peek();
                pos++;
                if (c == ']') break;
                if (c != ',') throw error("expected ',' or ']'");
            }
            // objects (and empty arrays) come back as Json[], strings as String[], others as Object[]
            boolean allJson = true, allString = true;
            for (Object o : list) {
                allJson &= o instanceof Json;
                allString &= o instanceof String;
            }
            if (allJson) return list.toArray(new Json[0]);
            if (allString) return list.toArray(new String[0]);
            return list.toArray();
        }

        String string() {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true) {
                char c = peek();
                pos++;
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = peek();
                pos++;
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (pos + 4 > s.length()) throw error("bad \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }

        Number number() {
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
            String t = s.substring(start, pos);
            if (t.isEmpty()) throw error("unexpected '" + peek() + "'");
            try {
                if (t.indexOf('.') < 0 && t.indexOf('e') < 0 && t.indexOf('E') < 0 && t.length() < 19) {
                    long l = Long.parseLong(t);
                    if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) return (int) l;
                    return l;
                }
                return Double.parseDouble(t);
            } catch (NumberFormatException ex) {
                pos = start;
                throw error("bad number '" + t + "'");
            }
        }
    }
}
