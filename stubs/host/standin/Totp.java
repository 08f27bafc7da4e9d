/* Part of the stand-in server: time-based one-time codes (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits) for a Base32 secret. */
package standin;

import java.nio.ByteBuffer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Totp {
    private Totp() { }

    /** The code for the 30-second step that holds {@code millis}. */
    public static String code(String secret, long millis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(secret), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30_000).array());
            int offset = hash[hash.length - 1] & 0xf;
            int value = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1_000_000;
            return String.format("%06d", value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Accepts the current code and those of the steps just before and after, for clock drift. */
    static boolean valid(String secret, String code, long millis) {
        for (int step = -1; step <= 1; step++) if (code(secret, millis + step * 30_000L).equals(code)) return true;
        return false;
    }

    private static byte[] base32(String secret) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        ByteBuffer out = ByteBuffer.allocate(secret.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : secret.toUpperCase().toCharArray()) {
            int value = alphabet.indexOf(c);
            if (value < 0) continue;
            buffer = (buffer << 5) | value; bits += 5;
            if (bits >= 8) { out.put((byte) (buffer >> (bits - 8))); bits -= 8; }
        }
        return java.util.Arrays.copyOf(out.array(), out.position());
    }
}
