/*
 * Manages stored public SSL certificates. Create, update, delete and lookup calls first check a
 * permission through PermissionService and then delegate to SSLPublicCertificateDAO. Each create,
 * update or delete call then sends an asynchronous change message through MemcachedDAO, whether it
 * succeeded or threw, when that DAO is present and enabled. The stored text of each certificate is
 * parsed back into X509Certificate objects, either to build a KeyStore of trusted entries or to
 * build an alias map. Metadata for a parsed certificate can be derived from its fingerprints,
 * names and validity dates. Metadata listings come back sorted by certificate id.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.CertificateAliasException;
import com.oracle.determinations.hub.exception.DuplicateCertificateException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.http.ssl.SSLUtils;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;

public final class X509CertificateService
{
    /**
     * Password passed to KeyStore.load for every store built here. With a null stream, load only
     * initialises an empty store, so no file is read with it.
     */
    private static final String DEFAULT_PASSWORD = "changeit";
    private final SSLPublicCertificateDAO publicCertificateDAO;
    private final PermissionService permissions;
    private final MemcachedDAO memcachedDAO;
    
    public static final Logger log = Logger.getLogger(X509CertificateService.class);

    public X509CertificateService(
            SSLPublicCertificateDAO publicCertificateDAO,
            PermissionService permissions,
            MemcachedDAO memcachedDAO)
    {
        this.publicCertificateDAO = Objects.requireNonNull(publicCertificateDAO);
        this.permissions          = Objects.requireNonNull(permissions);
        // Unlike the other two dependencies this may be null, and each create, update or delete
        // call checks for null before sending its change message.
        this.memcachedDAO         = memcachedDAO;
    }

    /**
     * Returns a newly initialised, empty keystore of the platform default type. When the store
     * cannot be created it logs a warning and returns null, so callers must handle null.
     */
    public static KeyStore emptyTrustStore()
    {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] password = DEFAULT_PASSWORD.toCharArray();
            keyStore.load(null, password);
            return keyStore;
        }
        catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            log.warn("KeyStore cannot be created", e);
        }
        return null;
    }

    /**
     * Builds a keystore with one trusted certificate entry per stored alias. Unlike
     * getAllCertificates, a single entry that fails to parse aborts the whole build with a
     * HubServiceException rather than being skipped.
     */
    public KeyStore createTrustStore() throws HubRuntimeException
    {
        try {
            Map<String, String> certificateStrings = publicCertificateDAO.getAllCertificates();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] password = DEFAULT_PASSWORD.toCharArray();
            keyStore.load(null, password);

            for (Map.Entry<String, String> certEntry : certificateStrings.entrySet())
            {
                String alias = certEntry.getKey();
                // The stored string is turned back into bytes with ISO-8859-1, which maps each
                // char from 0 to 255 onto one byte of the same value. The text must therefore hold
                // the raw certificate bytes, one per char.
                List<X509Certificate> certs = SSLUtils.createX509CertsFromBuffers(
                    ByteBuffer.wrap(certEntry.getValue().getBytes(StandardCharsets.ISO_8859_1))
                );
                // An alias whose text yields no certificates gets no entry in the keystore at all.
                if (!certs.isEmpty())
                {
                    // We use the first certificate from the list to create a trusted certificate entry which needs only one certificate
                    X509Certificate cert = certs.get(0);
                    keyStore.setCertificateEntry(alias, cert);
                }
            }
            return keyStore;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            throw new HubServiceException("Cannot create keystore - " + e.getMessage(), e);
        }
    }

    /**
     * Checks CREATE_CERTIFICATE, then rejects a fingerprint that is already stored, then rejects
     * an alias already in use, and returns whatever addCertificate returns. When both the
     * fingerprint and the alias collide, the caller sees DuplicateCertificateException, because
     * the fingerprint check runs first.
     */
    public int createCertificateForBase64(
            String certBase64,
            SSLCertificateMetadata metadata,
            PermissionContext ctx) throws HubRuntimeException, HubPermissionException
    {
        try {
            permissions.assertPermission(ctx, SecuredOperation.CREATE_CERTIFICATE);

            String fingerprint = metadata.getSha256Fingerprint();
            SSLCertificateMetadata metadataBySHA256 = publicCertificateDAO.getCertificateMetadataBySHA256(fingerprint);
            if (metadataBySHA256 != null)
                throw new DuplicateCertificateException(fingerprint);

            SSLCertificateMetadata metadataByAlias = publicCertificateDAO.getCertificateMetadataByAlias(metadata.getAlias());
            if (metadataByAlias != null)
                throw new CertificateAliasException(metadata.getAlias(), "DuplicateAliasError");

            return publicCertificateDAO.addCertificate(certBase64, metadata); 
        } finally {
            // Runs after success or failure alike, including a failed permission check, so the
            // change message goes out even when nothing was written.
            if (memcachedDAO != null && memcachedDAO.isEnabled())
                memcachedDAO.sendSSLCertificateMetaChangeMessageAsync();
        }
    }

    public void updateCertificate(
            String certBase64,
            SSLCertificateMetadata metadata,
            PermissionContext ctx) throws HubRuntimeException, HubPermissionException
    {
        try {
            permissions.assertPermission(ctx, SecuredOperation.UPDATE_CERTIFICATE);

            // A match that belongs to this same certificate id is not a conflict, so saving a
            // certificate with its own unchanged fingerprint or alias passes. For example,
            // updating id 7 proceeds when the fingerprint is stored under id 7, but throws when it
            // is stored under id 9. If this id is null, equals always fails and any existing match
            // counts as a conflict.
            Integer certificateId = metadata.getCertificateId();
            String fingerprint    = metadata.getSha256Fingerprint();

            SSLCertificateMetadata metadataBySHA256 = publicCertificateDAO.getCertificateMetadataBySHA256(fingerprint);
            if (metadataBySHA256 != null && !metadataBySHA256.getCertificateId().equals(certificateId))
                throw new DuplicateCertificateException(fingerprint);

            SSLCertificateMetadata metadataByAlias = publicCertificateDAO.getCertificateMetadataByAlias(metadata.getAlias());
            if (metadataByAlias != null && !metadataByAlias.getCertificateId().equals(certificateId))
                throw new CertificateAliasException(metadata.getAlias(), "DuplicateAliasError");

            publicCertificateDAO.updateCertificate(certBase64, metadata); 
        } finally {
            if (memcachedDAO != null && memcachedDAO.isEnabled())
                memcachedDAO.sendSSLCertificateMetaChangeMessageAsync();
        }
    }

    public void deleteCertificateById(
            int certId,
            PermissionContext ctx) throws HubRuntimeException, HubPermissionException
    {
        try {
            permissions.assertPermission(ctx, SecuredOperation.DELETE_CERTIFICATE);
            // The id is passed straight to the DAO without first looking it up.
            publicCertificateDAO.deleteCertificate(certId);
        } finally {
            if (memcachedDAO != null && memcachedDAO.isEnabled())
                memcachedDAO.sendSSLCertificateMetaChangeMessageAsync();
        }
    }

    /**
     * Parses every stored certificate into a map keyed by alias, with no permission check. An
     * entry that fails to parse is logged and left out, so the map can hold fewer aliases than
     * storage does.
     */
    public Map<String, X509Certificate> getAllCertificates() throws HubRuntimeException
    {
        Map<String, String> certificateStrings = publicCertificateDAO.getAllCertificates();
        Map<String, X509Certificate> certificateMap = new HashMap<>();

        for (Map.Entry<String, String> certEntry : certificateStrings.entrySet())
        {
            String alias = certEntry.getKey();
            try {
                List<X509Certificate> certs = SSLUtils.createX509CertsFromBuffers(
                    ByteBuffer.wrap(certEntry.getValue().getBytes(StandardCharsets.ISO_8859_1))
                );

                // The result maps each SSL certificate alias to its X509Certificate
                if (!certs.isEmpty())
                {
                    // Only the first certificate from the list is kept
                    X509Certificate cert = certs.get(0);
                    certificateMap.put(alias, cert);
                }
            } catch (IOException | CertificateException e) {
                X509CertificateService.log.warn("X509 certificate cannot be loaded - " + e.getMessage(), e);
            }
        }
        return certificateMap;
    }

    /**
     * Returns the stored certificate text unparsed after a VIEW_CERTIFICATE check. The three
     * metadata lookups below follow the same check-then-delegate pattern.
     */
    public String getCertificateBase64ById(int certId, PermissionContext ctx) throws HubRuntimeException, HubPermissionException
    {
        permissions.assertPermission(ctx, SecuredOperation.VIEW_CERTIFICATE);
        return publicCertificateDAO.getCertificateById(certId);
    }

    public SSLCertificateMetadata getCertificateMetadataById(int certId, PermissionContext ctx) throws HubRuntimeException, HubPermissionException
    {
        permissions.assertPermission(ctx, SecuredOperation.VIEW_CERTIFICATE);
        return publicCertificateDAO.getCertificateMetadataById(certId);
    }

    public SSLCertificateMetadata getCertificateMetadataBySHA256(String sha256, PermissionContext ctx) throws HubRuntimeException, HubPermissionException
    {
        permissions.assertPermission(ctx, SecuredOperation.VIEW_CERTIFICATE);
        return publicCertificateDAO.getCertificateMetadataBySHA256(sha256);
    }

    public SSLCertificateMetadata getCertificateMetadataByAlias(String alias, PermissionContext ctx) throws HubRuntimeException, HubPermissionException
    {
        permissions.assertPermission(ctx, SecuredOperation.VIEW_CERTIFICATE);
        return publicCertificateDAO.getCertificateMetadataByAlias(alias);
    }

    public List<SSLCertificateMetadata> getAllCertificateMetadata(PermissionContext ctx) throws HubRuntimeException, HubPermissionException
    {
        permissions.assertPermission(ctx, SecuredOperation.LIST_CERTIFICATE_METADATA);
        Map<Integer, SSLCertificateMetadata> certMap = publicCertificateDAO.getAllCertificateMetadata();
        // The values are copied into a new list so they can be sorted by certificate id, giving
        // callers an order that does not depend on the map.
        List<SSLCertificateMetadata> metadata = new ArrayList<>(certMap.values());
        Collections.sort(metadata, CMComparator.INSTANCE);
        return metadata;
    }

    /**
     * Derives metadata from a parsed certificate without touching storage or permissions, and
     * leaves the certificate id unset. Issuer and subject use X500Principal.getName(), which
     * returns the RFC 2253 string form.
     */
    public static SSLCertificateMetadata metadataFromCertificate(X509Certificate certificate, String alias)
            throws NoSuchAlgorithmException, CertificateEncodingException
    {
        String sha1Fingerprint    = SSLUtils.toSha1Fingerprint(certificate);
        String sha256Fingerprint  = SSLUtils.toSha256Fingerprint(certificate);
        X500Principal issuerPrincipal  = certificate.getIssuerX500Principal();
        X500Principal subjectPrincipal = certificate.getSubjectX500Principal(); 

        SSLCertificateMetadata metadata = new SSLCertificateMetadata();
        metadata.setAlias(alias);
        metadata.setSha1Fingerprint(sha1Fingerprint);
        metadata.setSha256Fingerprint(sha256Fingerprint);
        metadata.setIssuer(issuerPrincipal.getName());
        metadata.setSubject(subjectPrincipal.getName());
        metadata.setValidFrom(certificate.getNotBefore());
        metadata.setValidTo(certificate.getNotAfter());

        return metadata;
    }

    /**
     * Orders metadata by certificate id, ascending, with null ids first. For ids 5, null and 2,
     * the sorted order is null, 2, 5.
     */
    private static final class CMComparator implements Comparator<SSLCertificateMetadata>
    {
        static final CMComparator INSTANCE = new CMComparator();

        @Override
        public int compare(SSLCertificateMetadata o1, SSLCertificateMetadata o2)
        {
            Integer cert1 = o1.getCertificateId();
            Integer cert2 = o2.getCertificateId();
            // This reference check returns 0 when both ids are null or are the same Integer
            // object. Equal values held in different objects fall through to compareTo, which also
            // returns 0.
            if (cert1 == cert2)
                return 0;

            if (cert1 == null)
                return -1;

            if (cert2 == null)
                return 1;

            return cert1.compareTo(cert2);
        }
    }
}
