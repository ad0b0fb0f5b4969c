package co.callavan.xstats.core.text;

/** Text as a quoted JSON string. */
public final class Quoted {

    private Quoted() {
    }

    /**
     * Writes {@code text} between double quotes, with {@code "}, {@code \} and the control
     * characters below 0x20 escaped.
     */
    public static void append(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    // The other control characters have no short escape, so they are written as
                    // a backslash, u and four hex digits.
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        out.append('"');
    }
}
