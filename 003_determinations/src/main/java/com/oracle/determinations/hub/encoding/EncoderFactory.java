/*
 * Builds every encoder the hub and its runtimes use, and moves the derived AES application key
 * between build time and the running web application. writeKeyEntry derives the key from the
 * passphrase and salt and stores its raw bytes as Base64 text in an archive entry.
 * readApplicationKey reverses that: it reads the same resource from the class path, decodes it,
 * and wraps the bytes as an AES key. That is why the entry path and the resource name must agree.
 * The salt is created lazily, shared under the class lock, and handed out only as copies.
 */
package com.oracle.determinations.hub.encoding;

import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gives the encoders of the hub and the runtimes:
 * <ul>
 * <li>the standard encoder: salted one way hashes of passwords and tokens;</li>
 * <li>the default decoding encoder: AES with the built-in key, for general values;</li>
 * <li>the PBE decoding encoder: AES with a key derived from the site's encryption key and the application
 * salt. The build commands write that derived key into each web application
 * ({@link #writeApplicationKey}); in the web application {@link #getDecodingEncoderPBE()} reads it back
 * from the class path, and falls back to the default decoding encoder when there is none.</li>
 * </ul>
 * The application salt is random and made once per process: the raw and the encoded salt are the same salt.
 */
public final class EncoderFactory {

    /** Class path resource (inside WEB-INF/classes) holding the derived application key. */
    static final String APPLICATION_KEY_RESOURCE = "com/oracle/determinations/hub/encoding/application.key";

    /**
     * This prefix puts the key entry where the web application's class loader finds
     * APPLICATION_KEY_RESOURCE.
     */
    private static final String WEBAPP_CLASSES = "WEB-INF/classes/";

    /**
     * A 16-byte salt encodes to 24 Base64 characters: (16 + 2) / 3 * 4 = 24.
     */
    private static final int APPLICATION_SALT_LENGTH = 16;

    private static final String KEY_ALGORITHM = "AES";

    /**
     * This is null until the first call to getRawApplicationSalt; that synchronized method is the
     * only place that reads or writes it.
     */
    private static byte[] applicationSalt;

    private EncoderFactory() {
    }

    /**
     * @return the salted one way encoder for passwords
     */
    public static Encoder getStandardEncoder() {
        return new PasswordEncoder();
    }

    /**
     * @return the AES encoder with the built-in key
     */
    public static DecodingEncoder getDefaultDecodingEncoder() throws HubEncodingException {
        return new AESDecodingEncoder();
    }

    /**
     * @return the AES encoder with the application key written into this web application, or the default
     *         decoding encoder when the web application has no application key
     */
    public static DecodingEncoder getDecodingEncoderPBE() throws HubEncodingException {
        SecretKey key = readApplicationKey();
        // A web application without a key entry silently gets the built-in key, so values encoded
        // with a derived key will not decode there.
        return key != null ? new AESDecodingEncoder(key) : getDefaultDecodingEncoder();
    }

    /**
     * @return the AES encoder with the key derived from the encryption key and the application salt
     */
    public static DecodingEncoder getDecodingEncoderPBE(char[] key, byte[] salt) throws HubEncodingException {
        // The key is derived again on every call; the same key and salt always give the same key,
        // so the same encoder.
        return new AESDecodingEncoder(AESDecodingEncoder.generateSecretKeyFromPassphraseAndSalt(key, salt));
    }

    /**
     * @param algorithm a message digest algorithm, e.g. "MD5", "SHA-256"
     * @return a one way encoder giving the digest as lower case hexadecimal
     */
    public static Encoder getMDEncoder(String algorithm) throws HubEncodingException {
        // MDEncoder checks the algorithm name at construction, so an unknown name fails here
        // rather than on first use.
        return new MDEncoder(algorithm);
    }

    /**
     * @return the application salt of this process
     */
    public static synchronized byte[] getRawApplicationSalt() {
        // Salt creation happens under the class lock, so concurrent first callers all get the same
        // salt.
        if (applicationSalt == null) {
            applicationSalt = new byte[APPLICATION_SALT_LENGTH];
            new SecureRandom().nextBytes(applicationSalt);
        }
        // A copy is returned so that no caller can change the salt shared by the process.
        return applicationSalt.clone();
    }

    /**
     * @return the application salt of this process, Base64 encoded (for storing)
     */
    public static String getEncodedApplicationSalt() {
        // Every call in one process encodes the same salt, so the text stays equal across calls.
        return Base64.encodeToString(getRawApplicationSalt());
    }

    /**
     * @param encodedSalt a salt as given by {@link #getEncodedApplicationSalt()}
     */
    public static byte[] getDecodedApplicationSalt(String encodedSalt) throws HubEncodingException {
        try {
            // Base64.decode returns null for null, so a null salt text gives a null salt instead
            // of an exception.
            return Base64.decode(encodedSalt);
        } catch (InvalidBase64DataException e) {
            throw new HubEncodingException("The application salt is not valid Base64", e);
        }
    }

    /**
     * Writes the application key derived from the encryption key and the salt into a web application
     * archive (war) being built.
     */
    public static void writeApplicationKey(ZipOutputStream war, char[] key, byte[] salt)
            throws IOException, HubEncodingException {
        // In a war the entry is WEB-INF/classes/ followed by the resource path.
        writeKeyEntry(war, WEBAPP_CLASSES + APPLICATION_KEY_RESOURCE, key, salt);
    }

    /**
     * Writes the application key derived from the encryption key and the salt into the web application of
     * the given name inside an enterprise archive (ear) being built.
     */
    public static void writeApplicationKey(String webappName, ZipOutputStream ear, char[] key, byte[] salt)
            throws IOException, HubEncodingException {
        // webappName must be the path of the web application module inside the ear, because the
        // entry goes under it.
        writeKeyEntry(ear, webappName + "/" + WEBAPP_CLASSES + APPLICATION_KEY_RESOURCE, key, salt);
    }

    private static void writeKeyEntry(ZipOutputStream zip, String entryName, char[] key, byte[] salt)
            throws IOException, HubEncodingException {
        // The salt is checked before the key is derived, so a missing salt gives a
        // HubEncodingException.
        if (salt == null) {
            throw new HubEncodingException("No application salt to derive the application key with");
        }
        SecretKey secretKey = AESDecodingEncoder.generateSecretKeyFromPassphraseAndSalt(key, salt);
        zip.putNextEntry(new ZipEntry(entryName));
        // Base64 keeps the entry pure ASCII; readApplicationKey decodes it with the same charset.
        zip.write(Base64.encodeToString(secretKey.getEncoded()).getBytes(StandardCharsets.US_ASCII));
        zip.closeEntry();
    }

    private static SecretKey readApplicationKey() throws HubEncodingException {
        InputStream in = null;
        // The context class loader is tried first because in a container it is normally the web
        // application's loader; the class's own loader is the fallback.
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != null) {
            in = contextLoader.getResourceAsStream(APPLICATION_KEY_RESOURCE);
        }
        if (in == null) {
            in = EncoderFactory.class.getClassLoader().getResourceAsStream(APPLICATION_KEY_RESOURCE);
        }
        // No resource on either loader means the web application has no application key, not that
        // something failed.
        if (in == null) {
            return null;
        }
        try (InputStream keyIn = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = keyIn.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // Base64.decode skips white space, so a trailing newline in the resource does no harm.
            byte[] keyBytes = Base64.decode(new String(bytes.toByteArray(), StandardCharsets.US_ASCII));
            // An empty resource decodes to zero bytes and is rejected here rather than being
            // passed to SecretKeySpec.
            if (keyBytes.length == 0) {
                throw new HubEncodingException("The application key is empty");
            }
            return new SecretKeySpec(keyBytes, KEY_ALGORITHM);
        } catch (IOException e) {
            throw new HubEncodingException("Could not read the application key", e);
        } catch (InvalidBase64DataException e) {
            throw new HubEncodingException("The application key is not valid Base64", e);
        }
    }
}
