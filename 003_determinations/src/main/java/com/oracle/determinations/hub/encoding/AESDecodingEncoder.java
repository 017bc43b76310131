/*
 * Encrypts and decrypts strings, char arrays and byte arrays with AES under one key fixed at
 * construction. The constructor sets up an encrypting cipher and a decrypting cipher, and every
 * later call reuses them. Each encode path draws a fresh random salt, puts it ahead of the
 * plaintext bytes and encrypts the combined array, so equal inputs give different output. Each
 * decode path decrypts and drops the first SALT_LENGTH bytes. String results travel as Base64
 * text, while the byte and char forms return raw cipher bytes. Keys can come from the static
 * PBKDF2 helpers and are then passed to the constructor.
 */
package com.oracle.determinations.hub.encoding;

import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A utility for encoding and decoding arbitrary Strings using the AES algorithm. If you want to use a key other than
 * {@link #LEGACY_KEY} you can initialise it with the constructor, {@link #AESDecodingEncoder(SecretKey)}. To generate a
 * key for use with this class please see {@link #generateSecretKeyFromPassphraseAndSalt} which generates a key based
 * off a passphrase and salt using the PBKDF2 algorithm.
 */
final class AESDecodingEncoder implements DecodingEncoder {

    /**
     * Number of random bytes placed ahead of every plaintext. Encoders and decoders must agree on
     * it, because decoding drops exactly this many leading bytes, so changing it makes earlier
     * output unreadable.
     */
    private static final int SALT_LENGTH = 36;

    /**
     * Used both as the Cipher transformation and as the algorithm of each key spec. No mode or
     * padding is given, so the provider's default mode and padding apply, and the
     * BadPaddingException handling below depends on that padding.
     */
    private final static String ALGORITHM = "AES";

    /**
     * Raw key bytes used by the no-argument constructor; sixteen bytes give a 128-bit AES key.
     */
    final static byte[] LEGACY_KEY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Initialised once in the constructor and reused by every call. Each doFinal returns the
     * cipher to its initialised state, so the same instance serves the next call.
     */
    private final Cipher encCipher;
    private final Cipher decCipher;

    /**
     * Initialise the object with the default key, {@link #LEGACY_KEY}
     *
     * @throws HubEncodingException
     */
    AESDecodingEncoder() throws HubEncodingException {
        // Wraps the bytes as an AES key spec and delegates, so both constructors share the cipher
        // setup and its error mapping.
        this(new SecretKeySpec(LEGACY_KEY, ALGORITHM));
    }

    /**
     * Initialise the object with a key.
     *
     * @param key ideally a secret key made up of 128 bits (16 * 8 bits).
     * @throws HubEncodingException
     */
    AESDecodingEncoder(SecretKey key) throws HubEncodingException {
        // A null key is rejected up front with a HubEncodingException rather than surfacing from
        // Cipher.init.
        if (key == null) {
            throw new HubEncodingException("Cannot initialize based on a null key");
        }
        try {
            // Both ciphers use the same key. A key whose length AES does not accept, such as one
            // derived with an unsupported keyLength, fails here as InvalidKeyException.
            encCipher = Cipher.getInstance(ALGORITHM);
            encCipher.init(Cipher.ENCRYPT_MODE, key);
            decCipher = Cipher.getInstance(ALGORITHM);
            decCipher.init(Cipher.DECRYPT_MODE, key);
        } catch (NoSuchAlgorithmException e) {
            // Each checked JCE exception becomes a HubEncodingException that carries only a
            // message; the original cause is not attached.
            throw new HubEncodingException(
                    "Error setting Algorithm, NoSuchAlgorithmException");
        } catch (InvalidKeyException e) {
            throw new HubEncodingException(
                    "Error initialising encoder with key, InvalidKeyException");
        } catch (NoSuchPaddingException e) {
            throw new HubEncodingException(
                    "Error initialising encoder with key, NoSuchPaddingException");
        }
    }

    /**
     * Generate a key based on the PBKDF2WithHmacSHA1 algorithm with 1024 iterations and 128 bit length.
     *
     * @param passphrase
     * @param salt
     * @return SecretKey constructed with {@link #ALGORITHM}
     * @throws HubEncodingException
     */
    static SecretKey generateSecretKeyFromPassphraseAndSalt(char[] passphrase, byte[] salt) throws HubEncodingException {
        try {
            // PBKDF2 with 1024 iterations and a 128-bit output yields 16 bytes, the size of an
            // AES-128 key. The same passphrase and salt always give the same key, so the salt must
            // be kept to recreate it.
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec(passphrase, salt, 1024, 128);
            SecretKey derivedKey = factory.generateSecret(spec);
            // The factory's key is labelled with the PBKDF2 algorithm, so its raw bytes are
            // re-wrapped as an AES key spec before being handed to the constructor.
            return new SecretKeySpec(derivedKey.getEncoded(), ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new HubEncodingException("Error setting Algorithm, NoSuchAlgorithmException");
        } catch (InvalidKeySpecException e) {
            throw new HubEncodingException(
                    "Error initialising encoder with key, InvalidKeyException");
        }
    }

    /**
     * Generate a key based on the PBKDF2WithHmacSHA1 algorithm with 1024 iterations and the given key length.
     *
     * @param passphrase
     * @param salt
     * @param keyLength  length of the derived key in bits.
     * @return SecretKey constructed with {@link #ALGORITHM}
     * @throws HubEncodingException
     */
    static SecretKey generateSecretKeyFromPassphraseAndSalt(char[] passphrase, byte[] salt, int keyLength)
            throws HubEncodingException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // keyLength is in bits. A non-positive value makes PBEKeySpec throw
            // IllegalArgumentException. AES accepts 128, 192 or 256, and other positive lengths
            // pass here but make the constructor fail when the key is used.
            PBEKeySpec spec = new PBEKeySpec(passphrase, salt, 1024, keyLength);
            SecretKey derivedKey = factory.generateSecret(spec);
            return new SecretKeySpec(derivedKey.getEncoded(), ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new HubEncodingException("Error setting Algorithm, NoSuchAlgorithmException");
        } catch (InvalidKeySpecException e) {
            throw new HubEncodingException(
                    "Error initialising encoder with key, InvalidKeyException");
        }
    }

    /**
     * The purpose of this salt is to make sure that even when encoding the same string with the same key, the encoding
     * will be different.
     *
     * @return randomly generated salt bytes of length {@link #SALT_LENGTH}.
     */
    private static byte[] generateRandomSalt() {
        // A new SecureRandom on each call gives 36 unpredictable bytes. The salt is never stored
        // on its own because it travels inside the ciphertext.
        Random random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        return salt;
    }

    /**
     * Uses the cipher to encrypt a byte array, but prepends a salt to it before it is encrypted. The encrypted result
     * is then returned.
     *
     * @param toEncryptBytes to be encrypted; scrubbed afterwards.
     * @param salt           to be prepended before encryption.
     * @return byte array of encrypted result.
     * @throws HubEncodingException
     */
    private byte[] encode(byte[] toEncryptBytes, byte[] salt) throws HubEncodingException {
        byte[] tempByteArray;
        byte[] encryptedBytes;
        try {
            // Guards the salt from private callers so that decoding can strip a fixed-size prefix.
            // This IllegalArgumentException is unchecked and is not mapped to
            // HubEncodingException.
            if (salt.length != SALT_LENGTH) {
                throw new IllegalArgumentException("Salt was not length " + SALT_LENGTH);
            }
            // Add the salt to the plaintext.
            tempByteArray = new byte[toEncryptBytes.length + SALT_LENGTH];
            System.arraycopy(salt, 0, tempByteArray, 0, SALT_LENGTH);
            System.arraycopy(toEncryptBytes, 0, tempByteArray, SALT_LENGTH, toEncryptBytes.length);
            // Scrub the plaintext bytes
            Arrays.fill(toEncryptBytes, (byte) 0);
            encryptedBytes = this.encCipher.doFinal(tempByteArray);
            // The combined copy also holds plaintext, so it is zeroed once the cipher has produced
            // its output.
            Arrays.fill(tempByteArray, (byte) 0);
            return encryptedBytes;
        } catch (BadPaddingException e) {
            throw new HubEncodingException("Could not initialise cipher to encrypt string.");
        } catch (IllegalBlockSizeException e) {
            throw new HubEncodingException("Could not decryptWithPublicKey String.");
        }
    }

    @Override
    public byte[] encodeBytes(byte[] toEncrypt) throws HubEncodingException {
        // A fresh salt on each call is what makes two encodings of the same bytes differ.
        byte[] salt = generateRandomSalt();
        return encode(toEncrypt, salt);
    }

    @Override
    public byte[] decodeBytes(byte[] toDecrypt) throws HubEncodingException, HubIncorrectKeyEncodingException {

        try {
            // The cipher reports input whose length does not fit its block size as
            // IllegalBlockSizeException. A failed padding check arrives as BadPaddingException,
            // which is reported as a wrong-key error.
            byte[] decryptedString = decCipher.doFinal(toDecrypt);
            // Get string without salt.
            byte[] decryptedArray = new byte[decryptedString.length - SALT_LENGTH];
            System.arraycopy(decryptedString, SALT_LENGTH, decryptedArray, 0, decryptedString.length - SALT_LENGTH);
            return decryptedArray;
        } catch (IllegalBlockSizeException e) {
            throw new HubEncodingException("Could not convert decrypted string.");
        } catch (BadPaddingException e) {
            throw new HubIncorrectKeyEncodingException("Incorrect key for string to be decrypted");
        }
    }

    /**
     * Uses the cipher to encrypt a string, but prepends a salt to the String before it is encrypted. The encrypted result
     * is then returned.
     *
     * @param toEncrypt to be encrypted.
     * @param salt      to be prepended to String before encryption.
     * @return byte array of encrypted result.
     * @throws HubEncodingException
     */
    private byte[] encode(String toEncrypt, byte[] salt) throws HubEncodingException {
        byte[] toEncryptBytes;
        byte[] tempByteArray;
        byte[] encryptedBytes;
        try {
            if (salt.length != SALT_LENGTH) {
                throw new IllegalArgumentException("Salt was not length " + SALT_LENGTH);
            }
            // Add the salt to the plaintext.
            toEncryptBytes = toEncrypt.getBytes(StandardCharsets.UTF_8);
            tempByteArray = new byte[toEncryptBytes.length + SALT_LENGTH];
            System.arraycopy(salt, 0, tempByteArray, 0, SALT_LENGTH);
            System.arraycopy(toEncryptBytes, 0, tempByteArray, SALT_LENGTH, toEncryptBytes.length);
            // Scrub the plaintext bytes
            Arrays.fill(toEncryptBytes, (byte) 0);
            encryptedBytes = this.encCipher.doFinal(tempByteArray);
            Arrays.fill(tempByteArray, (byte) 0);
            return encryptedBytes;
        } catch (BadPaddingException e) {
            throw new HubEncodingException("Could not initialise cipher to encrypt string.");
        } catch (IllegalBlockSizeException e) {
            throw new HubEncodingException("Could not decryptWithPublicKey String.");
        }
    }

    /**
     * Uses the cipher to encrypt a char array, but prepends a salt to its UTF-8 bytes before they are encrypted. The
     * encrypted result is then returned.
     *
     * @param toEncrypt to be encrypted.
     * @param salt      to be prepended before encryption.
     * @return byte array of encrypted result.
     * @throws HubEncodingException
     */
    private byte[] encodeCharsToBytes(char[] toEncrypt, byte[] salt) throws HubEncodingException {
        byte[] tempByteArray;
        byte[] encryptedBytes;
        try {
            if (salt.length != SALT_LENGTH) {
                throw new IllegalArgumentException("Salt was not length " + SALT_LENGTH);
            }
            // Add the salt to the plaintext.
            ByteBuffer toEncryptBuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(toEncrypt));
            tempByteArray = new byte[toEncryptBuffer.limit() + SALT_LENGTH];
            System.arraycopy(salt, 0, tempByteArray, 0, SALT_LENGTH);
            // Copies exactly limit bytes after the salt, leaving the buffer's position at its
            // limit.
            toEncryptBuffer.get(tempByteArray, SALT_LENGTH, toEncryptBuffer.limit());
            // Scrub the plaintext bytes
            Arrays.fill(toEncryptBuffer.array(), (byte) 0);
            encryptedBytes = this.encCipher.doFinal(tempByteArray);
            Arrays.fill(tempByteArray, (byte) 0);
            return encryptedBytes;
        } catch (BadPaddingException e) {
            throw new HubEncodingException("Could not initialise cipher to encrypt string.");
        } catch (IllegalBlockSizeException e) {
            throw new HubEncodingException("Could not decryptWithPublicKey String.");
        }
    }

    @Override
    public byte[] encodeCharsToBytes(char[] toEncrypt) throws HubEncodingException {
        byte[] salt = generateRandomSalt();
        return encodeCharsToBytes(toEncrypt, salt);
    }

    @Override
    public char[] decodeCharsFromBytes(byte[] encrypted) throws HubEncodingException, HubIncorrectKeyEncodingException {

        // Null input is reported as a HubEncodingException before it reaches the cipher.
        if (encrypted == null) {
            throw new HubEncodingException("String to be decoded is not an encrypted string.");
        }

        try {
            byte[] decryptedString = decCipher.doFinal(encrypted);
            // Get string without salt.
            ByteBuffer decryptedBuff = ByteBuffer.wrap(decryptedString, SALT_LENGTH, decryptedString.length - SALT_LENGTH);
            // Charset.decode puts replacement characters in place of malformed UTF-8 instead of
            // throwing. So this path, unlike decode, returns text even when the bytes are not
            // valid UTF-8.
            CharBuffer charBuffer = StandardCharsets.UTF_8.decode(decryptedBuff);
            // The decrypted bytes are zeroed only after decode has consumed them, since the buffer
            // shares that array.
            Arrays.fill(decryptedString, (byte) 0);
            // The result is sized from the CharBuffer's limit, which is the number of chars
            // actually decoded; the backing array is cleared afterwards.
            char[] result = new char[charBuffer.limit()];
            charBuffer.get(result);
            Arrays.fill(charBuffer.array(), '\0');
            return result;
        } catch (IllegalBlockSizeException e) {
            throw new HubEncodingException("Could not convert decrypted string.");
        } catch (BadPaddingException e) {
            throw new HubIncorrectKeyEncodingException("Incorrect key for string to be decrypted");
        }
    }

    /**
     * The Base64 encoded string is decoded and then decrypted with the cipher, after which a salt of length
     * {@value #SALT_LENGTH} is assumed and ignored when returning the result.
     *
     * @param encryptedString
     * @return The decrypted string
     * @throws HubEncodingException thrown if
     *                              <ul>
     *                              <li>The string to be decoded is not an encrypted string</li>
     *                              <li>If AES cannot convert string</li>
     *                              </ul>
     */
    @Override
    public String decode(String encryptedString) throws HubEncodingException, HubIncorrectKeyEncodingException {
        try {
            // A null result from Base64.decode is treated as not encrypted. The input is then
            // decoded a second time to get the bytes used below.
            if (Base64.decode(encryptedString) == null) {
                throw new HubEncodingException("String to be decoded is not an encrypted string.");
            }

            byte[] encrypted = Base64.decode(encryptedString);

            byte[] decryptedString = decCipher.doFinal(encrypted);
            // Get string without salt.
            byte[] decryptedArray = new byte[decryptedString.length - SALT_LENGTH];
            System.arraycopy(decryptedString, SALT_LENGTH, decryptedArray, 0, decryptedString.length - SALT_LENGTH);

            // A strict decoder reports malformed UTF-8 as CharacterCodingException, which is
            // mapped to HubIncorrectKeyEncodingException alongside padding failures.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(decryptedArray)).toString();

        } catch (InvalidBase64DataException e) {
            throw new HubEncodingException("String to be decoded is not an encrypted string.");
        } catch (CharacterCodingException e) {
            throw new HubIncorrectKeyEncodingException("Decryption String is not valid UTF-8");
        } catch (IllegalBlockSizeException e) {
            throw new HubEncodingException("Could not convert decrypted string.");
        } catch (BadPaddingException e) {
            throw new HubIncorrectKeyEncodingException("Incorrect key for string to be decrypted");
        }
    }

    @Override
    public String encodeToString(String plaintext) throws HubEncodingException {
        // Base64 wraps the raw cipher bytes so the result can travel as text; decode reverses both
        // steps.
        return Base64.encodeToString(encode(plaintext, generateRandomSalt()));
    }

    @Override
    public byte[] encodeToBytes(String plaintext) throws HubEncodingException {
        // Returns the same salted cipher bytes as encodeToString but without Base64. decodeBytes
        // strips the salt and leaves UTF-8 decoding to the caller.
        return encode(plaintext, generateRandomSalt());
    }

    /**
     * Decode encoded to get plaintext, and then check to see that the decoded plaintext equals the expected plaintext.
     *
     * @param encoded   to be decoded.
     * @param plaintext to be compared.
     * @return true if encoded string equals the plaintext (i.e. passwords match)
     * @throws HubEncodingException
     */
    @Override
    public boolean compare(String encoded, String plaintext) throws HubEncodingException, HubIncorrectKeyEncodingException {
        // Equality is checked on the fully decrypted string. Decode failures propagate as
        // exceptions rather than returning false, and a null plaintext throws
        // NullPointerException.
        return plaintext.equals(this.decode(encoded));

    }
}
