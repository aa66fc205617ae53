/*
 * Wraps a JDK SHA-1 MessageDigest: bytes go in through update, and digest copies out the hash,
 * after which the MessageDigest starts empty again.
 */
package app.net;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest; digest(out) writes the 20 bytes of the hash into out.
 */
public class Digest {

    private final MessageDigest sha1;

    public Digest() {
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void reset() {
        sha1.reset();
    }

    public void update(byte[] data) {
        sha1.update(data);
    }

    public void digest(byte[] out) {
        byte[] hash = sha1.digest();
        // A shorter out gets only the leading bytes; a longer one keeps its tail unchanged.
        System.arraycopy(hash, 0, out, 0, Math.min(hash.length, out.length));
    }
}
