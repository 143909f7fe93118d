/*
 * Encoder used by FileSystem before a file path or link is handed to java.net.URI.
 * Characters that URI does not accept in a path (spaces,
 * '#', '?', '[', ']', '"', '<', '>', '\\', '^', '`', '{', '|', '}', control characters, and '%'
 * not followed by two hex digits) are percent-encoded as UTF-8 bytes; '/' and ':' and every other
 * character URI accepts (including escapes already present and non-ASCII letters) stay as they
 * are. Example: "/sdcard/My Tracks/a#1.gpx" becomes "/sdcard/My%20Tracks/a%231.gpx".
 */
package unnamed;

import java.nio.charset.StandardCharsets;

public final class LinkEncoder {

    public static final LinkEncoder encoder = new LinkEncoder();

    private static final String KEPT_ASCII = "-._~!$&'()*+,;=:@/";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private LinkEncoder() {
    }

    public String encode(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                sb.append(c);
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || KEPT_ASCII.indexOf(c) >= 0) {
                sb.append(c);
            } else if (c > 0x7F && !Character.isISOControl(c) && !Character.isSpaceChar(c)) {
                // java.net.URI takes other non-ASCII characters as they are
                sb.append(c);
            } else {
                for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
                }
            }
        }
        return sb.toString();
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
