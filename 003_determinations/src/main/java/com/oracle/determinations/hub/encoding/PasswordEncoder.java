/*
 * Hashes passwords as a random salt plus a SHA-256 digest, and checks candidates against such
 * values, falling back to BCrypt for other stored formats. encodeToString and compare share
 * generateHash and the comma separator, so both build the digest over the same
 * salt-text-plus-password input.
 */
package com.oracle.determinations.hub.encoding;

import com.oracle.determinations.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.mindrot.jbcrypt.BCrypt;

final class PasswordEncoder implements Encoder {

  private static final SecureRandom random = new SecureRandom();
  private static final char saltSeparator = ',';

  @Override
  public String encodeToString(String target) throws HubEncodingException {
    // A fresh 16-byte salt on every call means the same password encodes differently each time.
    // The digest covers the Base64 salt text, not the raw bytes, and compare relies on that.
    byte[] saltBytes = new byte[16];
    random.nextBytes(saltBytes);
    String salt = Base64.encodeToString(saltBytes);
    String hash = generateHash(salt + target);
    return salt + saltSeparator + hash;
  }

  @Override
  public byte[] encodeToBytes(String target) throws HubEncodingException {
    return encodeToString(target).getBytes();
  }

  @Override
  public boolean compare(String encoded, String plaintext)
      throws HubEncodingException, HubIncorrectKeyEncodingException {
    // The first comma splits the salt from the hash. saltIdx > 0 sends values with no comma or an
    // empty salt straight to BCrypt.
    int saltIdx = encoded.indexOf(saltSeparator);
    if (saltIdx > 0) {
      String salt = encoded.substring(0, saltIdx);
      String hash = generateHash(salt + plaintext);
        // MessageDigest.isEqual compares the whole arrays instead of stopping at the first
        // differing byte.
        if (MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
            encoded.substring(saltIdx + 1).getBytes(StandardCharsets.UTF_8))) {
          return true;
      }
    }
    // fall back to BCrypt-encoded values
    try {
      // This line is also reached when a salted value does not match. Any exception from BCrypt,
      // such as for a string that is not a BCrypt hash, becomes a plain false.
      return BCrypt.checkpw(plaintext, encoded);
    } catch (Exception ex) {
      return false;
    }
  }

  private static String generateHash(String text){
    MessageDigest messageDigest;
    try {
      // SHA-256 is required on every Java platform, so the catch branch is not expected to run.
      messageDigest = MessageDigest.getInstance("SHA-256");
      byte[] hash = messageDigest.digest(text.getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(hash);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("missing SHA-256 algorithm");
    }
  }

}
