/*
 * Reads a PEM text stream line by line, collects the Base64 body of each BEGIN/END stanza, and
 * turns the stanzas into one RSA private key and a list of X.509 certificates, which are then
 * stored together as one key entry in a KeyStore the caller supplies. loadPrivateKeyChainFromPEM
 * drives the scan and hands each finished stanza to the private decode helpers, which build keys
 * and certificates through the standard JCA factories. Stanza headers are checked as soon as they
 * are read. The presence of both a key and at least one certificate is checked only after the
 * whole stream has been read, so the KeyStore changes only when the entire input parsed.
 */
package com.oracle.determinations.hub.encoding;

import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Utility for parsing PEM data into a PrivateKey and Certificate.
 *
 */
final class PEMReader {

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private PEMReader() {
    }

    /**
     * A typed zero-length array for List.toArray, so the chain comes back as X509Certificate[] for
     * setKeyEntry.
     */
    private static final X509Certificate[] EMPTY_X509_CERTIFICATES = new X509Certificate[0];

    /**
     * The kind of stanza currently open. NONE means between stanzas, and OTHER marks a header
     * whose body is skipped.
     */
    private enum EntryType {
        NONE,
        PRIVATE_KEY,
        ENCRYPTED_PRIVATE_KEY,
        CERTIFICATE,
        OTHER
    }

    /**
     * Parses a PEM formatted PKCS8 private key into the keyStore.
     *
     * <p>This method attempts to take an optionally encrypted PKCS8 private key
     * ({@code PRIVATE KEY} or {@code ENCRYPTED PRIVATE KEY}), and an
     * associated X.509 certificate chain from the
     * {@code pemDataInputStream} and load it into the {@code keyStore}.
     * Entries of type {@code RSA PRIVATE KEY} are rejected; other unknown
     * entry types are skipped.
     *
     * @param keyStore the keyStore to load the private key into.
     * @param privateKeyAlias the alias the private key will be registered under
     * in the keyStore.
     * @param pemDataInputStream the input stream from which the PEM formatted
     * private key is read from.  This stream will be closed upon completion of
     * method.
     * @param passwordChars The password used to protect the key entry in the
     * keyStore.
     * @param keyPWChars The password to be used on the encrypted pkcs8 key.
     * @throws IOException If the PEM data cannot be read.
     * @throws IllegalArgumentException If no private key or certificate is
     * found, more than one private key is found, or the private key type is
     * not supported.
     * @throws InvalidKeyException If the encrypted private key cannot be
     * decrypted with the given key password.
     * @throws KeyStoreException If the keyStore has not been initialized, or
     * key entries cannot be stored.
     */
    static void loadPrivateKeyChainFromPEM(KeyStore keyStore,
                                           String privateKeyAlias,
                                           InputStream pemDataInputStream,
                                           char[] passwordChars,
                                           char[] keyPWChars)
            throws IOException,
                   InvalidBase64DataException,
                   NoSuchAlgorithmException,
                   InvalidKeyException,
                   InvalidKeySpecException,
                   CertificateException,
                   KeyStoreException,
                   IllegalArgumentException
    {
        // Holds the single key found so far. A non-null value is also what makes a later key
        // header fail.
        RSAPrivateKey rsaPrivateKey = null;
        // Certificates are kept in file order. KeyStore treats the first element as the
        // certificate for the key, so the end-entity certificate must come before its issuers in
        // the PEM.
        List<X509Certificate> certs = new ArrayList<>();
        // ISO-8859-1 maps every byte to one char, so decoding never rejects input bytes. The try
        // closes the reader, and with it the caller's stream, even when parsing throws.
        try (BufferedReader buffReader = new BufferedReader(
                new InputStreamReader(pemDataInputStream,
                                      StandardCharsets.ISO_8859_1))) {
            StringBuilder entryBase64 = new StringBuilder();
            String currentLine;
            // inEntry is true from a BEGIN line until the next END line. Lines outside any stanza,
            // such as text before the first header, are ignored.
            boolean inEntry = false;
            PEMReader.EntryType entry = PEMReader.EntryType.NONE;
            while ((currentLine = buffReader.readLine()) != null) {
                if (inEntry) {
                    // Any END line closes the open stanza, and its label is never compared with
                    // the BEGIN label. If the stream ends before an END line, that stanza's body
                    // is discarded.
                    if (currentLine.startsWith("-----END ")
                            && currentLine.endsWith("-----")) {
                        // OTHER has no case here, so unknown stanzas are consumed and dropped.
                        switch (entry) {
                            case CERTIFICATE: {
                                byte[] buff = Base64.decode(entryBase64.toString());
                                certs.add(decodeCertificate(buff));
                                break;
                            }

                            case PRIVATE_KEY: {
                                byte[] buff = Base64.decode(entryBase64.toString());
                                rsaPrivateKey = decodePrivateKey(buff);
                                break;
                            }

                            // The key password is used only here. An unparsable encrypted
                            // structure or an unavailable PBE algorithm is reported as
                            // IllegalArgumentException instead of the checked types.
                            case ENCRYPTED_PRIVATE_KEY: {
                                try {
                                    byte[] buff = Base64.decode(entryBase64.toString());
                                    rsaPrivateKey = decodeEncryptedPrivateKey(buff, keyPWChars);
                                } catch (IOException|NoSuchAlgorithmException ex) {
                                    throw new IllegalArgumentException("Unsupported ENCRYPTED PRIVATE KEY",
                                                                       ex);
                                }
                                break;
                            }
                        } // end switch (entry)
                        // Clearing the buffer stops the previous body from being prepended to the
                        // next stanza's Base64. trimToSize releases capacity grown by a large
                        // stanza.
                        entryBase64.setLength(0);
                        entryBase64.trimToSize();
                        entry = PEMReader.EntryType.NONE;
                        inEntry = false;
                    } else {
                        // Body lines of skipped stanzas are never kept, so their content does not
                        // have to be valid Base64.
                        if (entry != PEMReader.EntryType.OTHER) {
                            entryBase64.append(currentLine);
                        }
                    }
                } else {
                    if (currentLine.startsWith("-----BEGIN ")) {
                        // 11 is the length of "-----BEGIN ". For example, "-----BEGIN PRIVATE
                        // KEY-----" becomes "PRIVATE KEY-----" here and then "PRIVATE KEY" once
                        // the five trailing dashes are cut. A header without trailing dashes is
                        // matched as it stands.
                        String entryStr = currentLine.substring(11);
                        if (entryStr.endsWith("-----")) {
                            entryStr = entryStr.substring(0, entryStr.length() - 5);
                        }
                        switch (entryStr) {
                            case "PRIVATE KEY":
                                // The check only sees keys that have already been decoded, so a
                                // second key header is rejected as soon as it is read, before its
                                // body.
                                if (rsaPrivateKey != null) {
                                    throw new IllegalArgumentException("Only one private key should be specified");
                                }
                                entry = PEMReader.EntryType.PRIVATE_KEY;
                                break;

                            case "ENCRYPTED PRIVATE KEY":
                                if (rsaPrivateKey != null) {
                                    throw new IllegalArgumentException("Only one private key should be specified");
                                }
                                entry = PEMReader.EntryType.ENCRYPTED_PRIVATE_KEY;
                                break;

                            case "CERTIFICATE":
                            case "X509 CERTIFICATE":
                                entry = PEMReader.EntryType.CERTIFICATE;
                                break;

                            // PKCS#1 RSA keys are refused outright rather than being skipped like
                            // other unknown labels.
                            case "RSA PRIVATE KEY":
                                throw new IllegalArgumentException("Unsupported " +
                                                                   entryStr);

                            default:
                                entry = PEMReader.EntryType.OTHER;
                        }
                        inEntry = true;
                    }
                }
            }
        }
        // These checks run after the whole stream has been read, so a file with certificates but
        // no key, or a key but no certificate, fails here without touching the KeyStore.
        if (rsaPrivateKey == null) {
            throw new IllegalArgumentException("No PRIVATE KEY stanza found");
        }
        if (certs.isEmpty()) {
            throw new IllegalArgumentException("No CERTIFICATE stanza associated with the private key");
        }
        // passwordChars protects the entry inside the KeyStore and is separate from keyPWChars.
        // setKeyEntry overwrites any entry already stored under the alias.
        keyStore.setKeyEntry(privateKeyAlias,
                             rsaPrivateKey,
                             passwordChars,
                             certs.toArray(EMPTY_X509_CERTIFICATES));
    }

    /**
     * Derives a {@link RSAPrivateKey} from a {@code byte[]} representation of
     * an encrypted private key.
     */
    private static RSAPrivateKey decodeEncryptedPrivateKey(byte[] buff,
                                                           char[] keyPWChars)
            throws IOException,
                   NoSuchAlgorithmException,
                   InvalidKeySpecException,
                   InvalidKeyException
    {
        // Parses the DER wrapper to get the encryption algorithm name and the encrypted bytes.
        EncryptedPrivateKeyInfo pkInfo = new EncryptedPrivateKeyInfo(buff);
        PBEKeySpec keySpec = new PBEKeySpec(keyPWChars);
        // The secret-key factory is chosen by the algorithm named inside the data, so which
        // schemes work depends on the installed providers.
        SecretKeyFactory pbeKeyFactory = SecretKeyFactory.getInstance(pkInfo.getAlgName());
        // getKeySpec decrypts with the password-derived key and returns the inner PKCS#8 encoding.
        // From here on it is handled exactly like an unencrypted PRIVATE KEY stanza.
        PKCS8EncodedKeySpec encodedKeySpec = pkInfo.getKeySpec(pbeKeyFactory.generateSecret(keySpec));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPrivateKey privKey
                = (RSAPrivateKey) keyFactory.generatePrivate(encodedKeySpec);
        return privKey;
    }

    /**
     * Derives a {@link X509Certificate} from a {@code byte[]} representation of
     * an X509 certificate.
     */
    private static X509Certificate decodeCertificate(byte[] buff)
            throws CertificateException, IOException
    {
        // The stream carries exactly one DER certificate, decoded from a single stanza.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try (InputStream certStream = new ByteArrayInputStream(buff)) {
            return (X509Certificate) cf.generateCertificate(certStream);
        }
    }

    /**
     * Derives a {@link RSAPrivateKey} from a {@code byte[]} representation of
     * a private key.
     */
    private static RSAPrivateKey decodePrivateKey(byte[] buff)
            throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // buff is PKCS#8 DER. Content that is not an RSA key fails in generatePrivate, so the cast
        // below only ever sees RSA keys.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buff);
        RSAPrivateKey privKey
                = (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
        return privKey;
    }

}
