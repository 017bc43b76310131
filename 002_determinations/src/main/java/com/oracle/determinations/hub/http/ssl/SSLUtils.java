/*
 * Converts certificates to colon-separated hex fingerprints, parses X.509 certificates and CRLs
 * from files, streams or byte buffers, and wraps CRLs in a "Collection" CertStore. The fingerprint
 * methods hash the certificate's encoding and pass the digest to toHexString. The file-based
 * parsers open a FileInputStream and delegate to the stream parsers, which close the stream they
 * are given when they finish. Every method is static, and the class holds no state beyond a
 * constant digit table.
 */
package com.oracle.determinations.hub.http.ssl;

import com.oracle.determinations.util.io.ByteBufferInputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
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
import java.util.List;
import java.util.Objects;

/**
 * SSL utility methods for multiple purposes.
 */
public final class SSLUtils {

    private SSLUtils() {}

    /**
     * Indexed by a nibble value from 0 to 15, so the output uses uppercase hex digits.
     */
    private static final char[] HEX_DIGITS = {
        '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'
    };

    /**
     * Each byte becomes two digits, with a colon between bytes but none at either end: {0x0A,
     * 0xFF} gives "0A:FF" and an empty array gives "". The capacity of three chars per byte is one
     * more than the result needs.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(3*bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if(i > 0) {
                builder.append(':');
            }
            // Masking before the shift keeps the index in 0..15 for negative bytes: for
            // (byte)0xFF, b&0xf0 is 240 and 240>>4 is 15, giving 'F', whereas a plain b>>4 would
            // give -1.
            builder.append(HEX_DIGITS[(b&0xf0)>>4])
                   .append(HEX_DIGITS[b&0xf]);
        }
        return builder.toString();
    }

    public static String toSha1Fingerprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // getEncoded yields the DER form, so the hash covers the whole certificate, including its
        // signature.
        md.update(cert.getEncoded());
        // A 20-byte SHA-1 digest renders as 59 characters: 40 digits and 19 colons.
        return toHexString(md.digest());
    }
    
    public static String toSha256Fingerprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(cert.getEncoded());
        // A 32-byte SHA-256 digest renders as 95 characters.
        return toHexString(md.digest());
    }

    public static List<X509Certificate> createX509CertsFromFile(String filename) throws IOException, CertificateException {
        // The file stream is closed by the try-with-resources in the stream method, including when
        // parsing fails.
        return createX509CertsFromStream(new FileInputStream(filename));
    }

    /**
     * Never returns null
     */
    public static List<X509Certificate> createX509CertsFromStream(InputStream is) throws IOException, CertificateException {
        // Closing the buffered wrapper also closes the caller's stream, so the caller cannot read
        // from it afterwards.
        try (BufferedInputStream bis = new BufferedInputStream(is)) {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final List<X509Certificate> certificates;
            // An empty stream yields an immutable empty list. Otherwise, concatenated certificates
            // are parsed one after another for as long as available reports unread bytes.
            if (bis.available() > 0) {
                certificates = new ArrayList<>();
                while (bis.available() > 0) {
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
                    certificates.add(cert);
                }
            } else {
                certificates = Collections.emptyList();
            }
            return certificates;
        }
    }

    /**
     * Never returns null
     */
    public static List<X509Certificate> createX509CertsFromBuffers(ByteBuffer... buffers) throws IOException, CertificateException {
        // With no buffers the result is an immutable empty list, but when every buffer is empty it
        // is an empty ArrayList. Certificates from all buffers are collected into one list in
        // argument order.
        if (buffers.length == 0) {
            return Collections.emptyList();
        } else {
            final List<X509Certificate> certificates = new ArrayList<>();
            for (int i = 0; i < buffers.length; i++) {
                // Each buffer gets its own stream, which is closed once drained, so one
                // certificate cannot span two buffers.
                try (BufferedInputStream bis = new BufferedInputStream(new ByteBufferInputStream(buffers[i]))) {
                    final CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    while (bis.available() > 0) {
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
                        certificates.add(cert);
                    }
                }
            }
            return certificates;
        }
    }

    public static X509CRL createCRLFromfile(String filename) throws CertificateException, CRLException, IOException {
        return createCRLFromStream(new FileInputStream(filename));
    }

    public static X509CRL createCRLFromStream(InputStream is) throws CertificateException, CRLException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Only one CRL is read, and the stream is closed afterwards.
        try (InputStream in = new BufferedInputStream(is)) {
            return (X509CRL)cf.generateCRL(in);
        }
    }
    
    public static CertStore createCRLCertStore(CRL... crls) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        Objects.requireNonNull(crls, "CRLs must be non-null");
        // The array is cloned because Arrays.asList is backed by the array it is given, so later
        // writes to the caller's array cannot reach the store's list.
        return CertStore.getInstance(
            "Collection", 
            new CollectionCertStoreParameters(Arrays.asList(crls.clone()))
        );
    }
    
    public static CertStore createCRLCertStore(Collection<? extends CRL> crls) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        Objects.requireNonNull(crls, "CRLs must be non-null");
        // The caller's collection is passed on as is, with no copy made in this method.
        return CertStore.getInstance(
            "Collection", 
            new CollectionCertStoreParameters(crls)
        );
    }
}
