/*
 * Bean carrying an SSL certificate's descriptive fields, set and read one by one through
 * accessors. The id is an Integer so that a null can mark a certificate not yet stored.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;

/**
 * Describes a public SSL certificate held in the hub: its alias, fingerprints, issuer, subject and
 * validity. The certificate body itself is held apart and read separately.
 */
public class SSLCertificateMetadata
{
    /**
     * Null until the certificate has been stored.
     */
    private Integer certificateId;

    private String  alias;

    /**
     * Both fingerprints are held as given; this class enforces no format or length.
     */
    private String  sha256Fingerprint;

    private String  sha1Fingerprint;

    private String  issuer;

    private String  subject;

    /**
     * Nothing here checks that validFrom comes before validTo, or that either is set.
     */
    private Date    validFrom;

    private Date    validTo;

    public Integer getCertificateId()
    {
        return this.certificateId;
    }

    public void setCertificateId(final Integer certificateId)
    {
        this.certificateId = certificateId;
    }

    public String getAlias()
    {
        return this.alias;
    }

    public void setAlias(final String alias)
    {
        this.alias = alias;
    }

    public String getSha256Fingerprint()
    {
        return this.sha256Fingerprint;
    }

    public void setSha256Fingerprint(final String sha256Fingerprint)
    {
        this.sha256Fingerprint = sha256Fingerprint;
    }

    public String getSha1Fingerprint()
    {
        return this.sha1Fingerprint;
    }

    public void setSha1Fingerprint(final String sha1Fingerprint)
    {
        this.sha1Fingerprint = sha1Fingerprint;
    }

    public String getIssuer()
    {
        return this.issuer;
    }

    public void setIssuer(final String issuer)
    {
        this.issuer = issuer;
    }

    public String getSubject()
    {
        return this.subject;
    }

    public void setSubject(final String subject)
    {
        this.subject = subject;
    }

    public Date getValidFrom()
    {
        return this.validFrom;
    }

    public void setValidFrom(final Date validFrom)
    {
        this.validFrom = validFrom;
    }

    public Date getValidTo()
    {
        return this.validTo;
    }

    public void setValidTo(final Date validTo)
    {
        this.validTo = validTo;
    }

    @Override
    public String toString()
    {
        // Prints only the id, alias and subject; the fingerprints, issuer and dates are left out.
        final StringBuilder sb = new StringBuilder("SSLCertificateMetadata { id = ");
        sb.append(this.certificateId).append(", alias = '").append(this.alias);
        sb.append("', subject = '").append(this.subject).append("' }");
        return sb.toString();
    }
}
