package com.oracle.determinations.util.security;

import com.oracle.determinations.util.io.ByteBufferInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * This class contains utility functions for manipulating SSL information.
 */
public final class SSLUtils {
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    
    private static final Set<String> KNOWN_RDN_TYPES = Collections.unmodifiableSet(
            new HashSet<>(
                    Arrays.asList("DN", "C", "ST", "L", "O", "OU", "CN")
            )
    );
    private static final int MAX_DN_LENGTH = 255;
    
    private SSLUtils() {
        
    }
    
    /**
     * Converts the specified byte[] into a colon-separated hex string.
     * 
     * @param bytes The bytes.
     * @return The hex string.
     */
    public static String toHexString(byte[] bytes) {
        // Each byte takes two hex digits plus a separator, for example {0x0A, 0xFF} becomes
        // "0A:FF".
        StringBuilder builder = new StringBuilder(bytes.length * 3);
        for(int i=0; i< bytes.length; i++) {
            byte b = bytes[i];
            if (i > 0) {
                builder.append(':');
            }
            // Masking with 0xF0 before shifting avoids the sign extension a negative byte would
            // otherwise carry into the index.
            builder.append(HEX_DIGITS[(b & 0xF0) >> 4])
                   .append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }
    
    /**
     * Converts the X.509 certificate into the appropriate SHA1 string.
     * @param cert The X.509 certificate.
     * @return The SHA1 encoded digest.
     * @throws NoSuchAlgorithmException If SHA1 is not supported somehow.
     * @throws CertificateEncodingException If the encoded cert could not be
     * retrieved from X.509 certificate.
     */
    public static String toSha1Fingerprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(cert.getEncoded());
        return toHexString(md.digest());
    }
    
    /**
     * Converts the X.509 certificate into the appropriate SHA-256 string.
     * @param cert The X.509 certificate.
     * @return The SHA-256 encoded digest.
     * @throws NoSuchAlgorithmException If SHA-256 is not supported somehow.
     * @throws CertificateEncodingException If the encoded cert could not be
     * retrieved from X.509 certificate.
     */
    public static String toSha256Fingerprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(cert.getEncoded());
        return toHexString(md.digest());
    }

    /**
     * Extracts X.509 certificates from a file.
     * @param filename The filename to read certificates from.
     * @return The list of certificates read.
     * @throws IOException If the data could not be read.
     * @throws CertificateException If the certificates could not be transformed into X.509 certificates.
     */
    public static List<X509Certificate> createX509CertsFromFile(String filename) throws IOException, CertificateException {
        // The stream opened here is closed by createX509CertsFromStream.
        return createX509CertsFromStream(new FileInputStream(filename));
    }
    
    /**
     * Extracts X.509 certificates from a stream. The stream is closed afterwards.
     * @param is The stream to read certificates from.
     * @return The list of certificates read.
     * @throws IOException If the data could not be read.
     * @throws CertificateException  If the certificates could not be transformed into X.509 certificates.
     */
    public static List<X509Certificate> createX509CertsFromStream(InputStream is) throws IOException, CertificateException {
        try (BufferedInputStream bis = new BufferedInputStream(is)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // available() only estimates the readable bytes; for a file stream a positive value
            // keeps parsing until it is exhausted, and each generateCertificate call consumes
            // exactly one certificate.
            if (bis.available() > 0) {
                List<X509Certificate> certificates = new ArrayList<>();
                while (bis.available() > 0) {
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
                    certificates.add(cert);
                }
                return certificates;
            } else {
                return Collections.emptyList();
            }
        }
    }
    
    /**
     * Extracts X.509 certificates from a byte buffer.
     * @param buffers An array of byte buffer structures that contain certificate information.
     * @return The list of certificates read.
     * @throws IOException If the data could not be read.
     * @throws CertificateException If the certificates could not be transformed into X.509 certificates.
     */
    public static List<X509Certificate> createX509CertsFromBuffers(ByteBuffer... buffers) throws IOException, CertificateException {
        if (buffers.length == 0) {
            return Collections.emptyList();
        }
        List<X509Certificate> certificates= new ArrayList<>();
        for(int i=0; i< buffers.length; i++) {
            // Each buffer may hold several concatenated certificates; an empty buffer contributes
            // none.
            try (BufferedInputStream bis = new BufferedInputStream(new ByteBufferInputStream(buffers[i]))) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                while (bis.available() > 0) {
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
                    certificates.add(cert);
                }
            }
        }
        return certificates;
    }
    
    /**
     * Creates an X.509 CRL from a file name.
     * @param filename The file to read from.
     * @return The generated CRL.
     * @throws CertificateException If the CRL could not be read.
     * @throws CRLException If the CRL is not valid.
     * @throws IOException If the CRL could not be generated.
     */
    public static X509CRL createCRLFromfile(String filename) throws CertificateException, CRLException, IOException {
        return createCRLFromStream(new FileInputStream(filename));
    }
    
    /**
     * Creates an X.509 CRL from an input stream.
     * @param is The stream to read form.
     * @return The generated CRL.
     * @throws CertificateException If the CRL could not be read.
     * @throws CRLException If the CRL is not valid.
     * @throws IOException If the CRL could not be generated.
     */
    public static X509CRL createCRLFromStream(InputStream is) throws CertificateException, CRLException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The caller's stream is closed when the CRL has been read.
        try (InputStream in = new BufferedInputStream(is)) {
            return (X509CRL) cf.generateCRL(in);
        }
    }
    
    /**
     * Generates a certificate store from the CRLs.
     * @param crls The crls to generate.
     * @return The certificate store.
     * @throws InvalidAlgorithmParameterException If the cert store params are invalid.
     * @throws NoSuchAlgorithmException If this cert store type is not supported.
     */
    public static CertStore createCRLCertStore(CRL... crls) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        Objects.requireNonNull(crls, "CRLs must be non-null");
        // The array is cloned so later changes by the caller do not alter the store's collection.
        return CertStore.getInstance("Collection", 
            new CollectionCertStoreParameters(Arrays.asList(crls.clone())));
    }
    
    /**
     * Generates a certificate store from the CRLs.
     * @param crls The crls to generate.
     * @return The certificate store.
     * @throws InvalidAlgorithmParameterException If the cert store params are invalid.
     * @throws NoSuchAlgorithmException If this cert store type is not supported.
     */
    public static CertStore createCRLCertStore(Collection<? extends CRL> crls) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        Objects.requireNonNull(crls, "CRLs must be non-null");
        return CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls));
    }
    
    /**
     * Creates a KeyStore based upon a buffer.
     * @param buffer THe buffer to use to read data.
     * @param passwordChars The password.
     * @return The new KeyStore.
     * @throws KeyStoreException If the KeyStore cannot be initialized.
     * @throws NoSuchAlgorithmException If the buffer cannot be digested.
     * @throws CertificateException If the KeyStore cannot be populated.
     * @throws IOException If the buffer cannot be retrieved.
     */
    public static KeyStore createPKCS12KeyStoreFromBuffer(ByteBuffer buffer, char[] passwordChars) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // A null buffer yields an empty, loaded keystore rather than an error.
        return createPKCS12KeyStoreFromStream((buffer == null) ? null : new ByteBufferInputStream(buffer), passwordChars);
    }
    
    /**
     * Creates a KeyStore based upon a stream.
     * @param stream THe stream to use to read data.
     * @param passwordChars The password.
     * @return The new KeyStore.
     * @throws KeyStoreException If the KeyStore cannot be initialized.
     * @throws NoSuchAlgorithmException If the buffer cannot be digested.
     * @throws CertificateException If the KeyStore cannot be populated.
     * @throws IOException If the buffer cannot be retrieved.
     */
    public static KeyStore createPKCS12KeyStoreFromStream(InputStream stream, char[] passwordChars) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (stream != null) {
            try (BufferedInputStream bis = new BufferedInputStream(stream)) {
                keyStore.load(bis, passwordChars);
            }
        } else {
            // Loading with null initialises an empty keystore; without a load call the keystore
            // cannot be used.
            keyStore.load(null, null);
        }
        return keyStore;
    }
    
    /**
     * Converts a DN string into a simpler DN string.
     * @param dnString The DN string.
     * @return The simpler DN string that will have a maximum length of 255.
     */
    public static String toSimpleDN(String dnString) {
        try {
            LdapName ldapName = new LdapName(dnString);
            List<Rdn> rdnList = ldapName.getRdns();
            boolean removals = false;
            // The index advances only when nothing is removed, because removal shifts later RDNs
            // down.
            for(int i=0; i< rdnList.size(); ) {
                Rdn r = rdnList.get(i);
                if (KNOWN_RDN_TYPES.contains(r.getType())) {
                    i++;
                } else {
                    // LdapName.getRdns returns a live view, so removing from ldapName also shrinks
                    // rdnList.
                    ldapName.remove(i);
                    removals = true;
                }
            }
            // Rebuilt only when an RDN was dropped or the input is over 255 characters; otherwise
            // the original string is returned unchanged.
            if (removals || (dnString.length() > MAX_DN_LENGTH)) {
                StringBuilder builder = new StringBuilder(Math.min(dnString.length(), MAX_DN_LENGTH));
                boolean first = true;
                // LdapName stores RDNs right to left, so iterating backwards restores the usual
                // leftmost-first order.
                for(int i=rdnList.size()-1; i >= 0; i--) {
                    String value = rdnList.get(i).toString();
                    // RDNs that would reach the limit are skipped, not truncated, and later
                    // shorter ones may still fit; the comma is not counted, so the result can
                    // slightly exceed the check.
                    if ((value.length() + builder.length()) < MAX_DN_LENGTH) {
                       if (first) {
                            first = false;
                        } else {
                            builder.append(',');
                        }
                        builder.append(value);
                    }
                }
                return builder.toString();
            } else {
                return dnString;
            }
        } catch (InvalidNameException e) {
        }
        // Unparseable names are simply cut to 255 characters; a null dnString throws
        // NullPointerException here.
        return dnString.substring(0, Math.min(dnString.length(), MAX_DN_LENGTH));
    }
    
    /**
     * Parses bag attribute data from the PEM text.
     * @param pemData The PEM data to parse.
     * @return The set of key-value pairs associated with the bag attributes.
     * @throws IOException If the pemData can not be parsed.
     */
    public static Map<String, String> parseBagAttributes(String pemData) throws IOException {
        BufferedReader br = new BufferedReader(new StringReader(pemData));
        String line = br.readLine();
        if (line != null) {
            Map<String, String> map = new HashMap<>();
            boolean inBag = false;
            while(line != null) {
                if (inBag) {
                    // Only indented "key: value" lines belong to the bag; lines without a colon
                    // after the first character are ignored.
                    if ((line.length() > 0) && ((line.charAt(0) == ' ') || (line.charAt(0) == '\t'))) {
                        int idx = line.indexOf(':');
                        if (idx > 0) {
                            String key = line.substring(0, idx).trim();
                            String value = line.substring(idx + 1).trim();
                            map.put(key, value);
                        }
                    } else {
                        inBag = false;
                        // The first non-empty bag ends parsing; an empty bag lets a later "Bag
                        // Attributes" block be used instead.
                        if (!map.isEmpty()) {
                            break;
                        }
                    }
                } else {
                    if (line.equals("Bag Attributes")) {
                        inBag = true;
                    }
                }
                line = br.readLine();
            }
            if (!map.isEmpty()) {
                return map;
            }
        }
        return Collections.emptyMap();
    }
 
    /**
     * Creates a trust store from PEM data.
     * @param certStr The map of alias names to PEM X.509 data strings.
     * @return The JCEKS TrustStore.
     * @throws KeyStoreException If the KeyStore is not usable.
     * @throws IOException If the certificate cannot be loaded.
     * @throws NoSuchAlgorithmException If the X.509 standard isn't available in the JVM.
     * @throws CertificateException If the X.509 certificate cannot be parsed.
     */
    public static KeyStore createTrustStore(Map<String, String> certStr) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("JCEKS");
        keyStore.load(null, null);
        for(Map.Entry<String, String> certEntry : certStr.entrySet()) {
            String alias = certEntry.getKey();
            List<X509Certificate> certs = createX509CertsFromBuffers(
                ByteBuffer.wrap(certEntry.getValue().getBytes(StandardCharsets.ISO_8859_1)));
            // Only the first certificate per alias is stored; entries with no certificate are
            // skipped.
            if (!certs.isEmpty()) {
                keyStore.setCertificateEntry(alias, certs.get(0));
            }
        }
        return keyStore;
    }
}
