/*
 * Stores base64 certificate text and its metadata in the SSL_PUBLIC_CERTIFICATE table and reads
 * them back. Every public method opens its own SQLContext from the connection factory in
 * try-with-resources and runs one statement. It rethrows any SQLException as a HubStorageException
 * carrying the same message. Inserts choose Oracle or MySQL SQL by the database type given at
 * construction. Reads share createCertificateMetadata to turn a row into metadata without the
 * certificate text, and the id assigned on insert is written back into the caller's metadata so a
 * later update can target that row.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class SSLPublicCertificateDAOImpl implements SSLPublicCertificateDAO {

    /**
     * Selects every column so the readers below can fetch values by column name.
     */
    private static final String SELECT_CERTS = "SELECT * from SSL_PUBLIC_CERTIFICATE";
    private static final String SELECT_CERT_BY_ID = SELECT_CERTS
            + " WHERE ssl_certificate_id = ?";
    /**
     * The placeholder order must match the array built in updateCertificate: nine column values
     * first, then the id that picks the row.
     */
    private static final String UPDATE_CERTS = "UPDATE SSL_PUBLIC_CERTIFICATE set cert_alias = ?, certificate = ?, last_updated = ?, "
            + "fingerprint_sha256 = ?, fingerprint_sha1 = ?, issuer = ?, subject = ?, "
            + "valid_from = ?, valid_to = ? WHERE ssl_certificate_id = ?";
    private static final String SELECT_CERT_BY_FINGERPRINT = SELECT_CERTS
            + " WHERE fingerprint_sha256 = ?";
    private static final String SELECT_CERT_BY_ALIAS = SELECT_CERTS
            + " WHERE cert_alias = ?";
    /**
     * The id column is left out here, so the database assigns it. The nine placeholders match the
     * nine values built in addCertificate.
     */
    private static final String INSERT_SINGLE_CERT_MYSQL = "INSERT INTO SSL_PUBLIC_CERTIFICATE (cert_alias, certificate, last_updated, "
            + "fingerprint_sha256, fingerprint_sha1, issuer, subject, "
            + "valid_from, valid_to) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * The id comes from ssl_certificate_seq.NEXTVAL, so this variant takes the same nine bound
     * values as the MySQL one.
     */
    private static final String INSERT_SINGLE_CERT_ORACLE = "INSERT INTO SSL_PUBLIC_CERTIFICATE (ssl_certificate_id, cert_alias, certificate, last_updated, "
            + "fingerprint_sha256, fingerprint_sha1, issuer, subject, "
            + "valid_from, valid_to) values (ssl_certificate_seq.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String DELETE_CERT = "DELETE from SSL_PUBLIC_CERTIFICATE"
            + " WHERE ssl_certificate_id = ?";

    private final ConnectionFactory connectionFactory;
    private final DBType type;

    public SSLPublicCertificateDAOImpl(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = Objects.requireNonNull(connectionFactory);
        this.type = type;
    }

    @Override
    public int addCertificate(String certificateB64, SSLCertificateMetadata metadata) throws HubStorageException {
        try (final SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            // Only an exact ORACLE match picks the sequence-based insert; any other type,
            // including null, uses the MySQL statement.
            final String insertSQL = (this.type == DBType.ORACLE) ? INSERT_SINGLE_CERT_ORACLE : INSERT_SINGLE_CERT_MYSQL;
            // insertRow is given the key column name, and its int result is used as the new id.
            // last_updated is stamped with the current time. The validity dates become Timestamps
            // only when present, so a missing date is bound as null.
            final int id = ctx.insertRow(insertSQL,
                    "ssl_certificate_id",
                    new Object[]{
                        metadata.getAlias(),
                        certificateB64,
                        new java.sql.Timestamp(System.currentTimeMillis()),
                        metadata.getSha256Fingerprint(),
                        metadata.getSha1Fingerprint(),
                        metadata.getIssuer(),
                        metadata.getSubject(),
                        metadata.getValidFrom() == null
                        ? null
                        : new java.sql.Timestamp(metadata.getValidFrom().getTime()),
                        metadata.getValidTo() == null
                        ? null
                        : new java.sql.Timestamp(metadata.getValidTo().getTime())

                    });
            // Writing the id back lets the same metadata object be passed to updateCertificate,
            // which matches rows by getCertificateId().
            metadata.setCertificateId(id);
            return id;

        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }

    }

    @Override
    public void updateCertificate(String certificateB64, SSLCertificateMetadata metadata) throws HubStorageException {
        try (final SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            // All nine data columns are overwritten, and null metadata values are written as null.
            // last_updated is reset to the current time, and the id goes last to fill the WHERE
            // placeholder.
            ctx.update(UPDATE_CERTS, new Object[]{
                metadata.getAlias(),
                certificateB64,
                new java.sql.Timestamp(System.currentTimeMillis()),
                metadata.getSha256Fingerprint(),
                metadata.getSha1Fingerprint(),
                metadata.getIssuer(),
                metadata.getSubject(),
                metadata.getValidFrom() == null
                ? null
                : new java.sql.Timestamp(metadata.getValidFrom().getTime()),
                metadata.getValidTo() == null
                ? null
                : new java.sql.Timestamp(metadata.getValidTo().getTime()),
                metadata.getCertificateId()
            });
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    @Override
    public String getCertificateById(int certId) throws HubStorageException {
        try (final SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            // Only the certificate column of the first matching row is returned. A missing id
            // yields null rather than an exception.
            final ResultSet rs = ctx.select(SELECT_CERT_BY_ID, certId);
            if (rs.next()) {
                return rs.getString("certificate");

            } else {
                return null;
            }
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    @Override
    public SSLCertificateMetadata getCertificateMetadataById(int certId) throws HubStorageException {
        try (final SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            // Shares the id query with getCertificateById but maps the row to metadata, which
            // leaves the certificate text out.
            final ResultSet rs = ctx.select(SELECT_CERT_BY_ID, certId);
            if (rs.next()) {
                return createCertificateMetadata(rs);

            } else {
                return null;
            }
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    @Override
    public SSLCertificateMetadata getCertificateMetadataBySHA256(String fingerprint) throws HubStorageException {
        try (final SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            // Matches the SHA-256 fingerprint as an exact string. With no ORDER BY, if several
            // rows share a fingerprint, which one comes first is not fixed.
            final ResultSet rs = ctx.select(SELECT_CERT_BY_FINGERPRINT, fingerprint);
            if (rs.next()) {
                return createCertificateMetadata(rs);

            } else {
                return null;
            }
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    @Override
    public SSLCertificateMetadata getCertificateMetadataByAlias(String alias) throws HubStorageException {
        try (final SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            // Alias lookup works the same way: exact match, first row only, null when nothing
            // matches.
            final ResultSet rs = ctx.select(SELECT_CERT_BY_ALIAS, alias);
            if (rs.next()) {
                return createCertificateMetadata(rs);

            } else {
                return null;
            }
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    @Override
    public Map<String, String> getAllCertificates() throws HubStorageException {
        try (final SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            final ResultSet rs = ctx.select(SELECT_CERTS);
            final Map<String, String> result = new HashMap<>();
            while (rs.next()) {
                // JDBC getInt gives 0 for a SQL NULL, so certId is never null here.
                final Integer certId = rs.getInt("ssl_certificate_id");
                String alias = rs.getString("cert_alias");
                String certificate = rs.getString("certificate");
                // Rows without an alias still get an entry under a made-up key. For example, id 7
                // becomes "certid #7".
                if (alias == null) {
                    alias = "certid #" + certId.toString();
                }
                // Rows that share an alias land on the same key, so only the last one read
                // survives. The HashMap also keeps no row order.
                result.put(alias, certificate);
            }
            return result;
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    @Override
    public Map<Integer, SSLCertificateMetadata> getAllCertificateMetadata() throws HubStorageException {
        try (final SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            final ResultSet rs = ctx.select(SELECT_CERTS);
            final Map<Integer, SSLCertificateMetadata> result = new HashMap<>();
            while (rs.next()) {
                final SSLCertificateMetadata metadata = createCertificateMetadata(rs);
                // Keys by id instead of alias, so unlike getAllCertificates, rows with equal or
                // missing aliases each keep their own entry.
                result.put(metadata.getCertificateId(), metadata);
            }
            return result;
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads the row under the cursor's current position, so the caller must already have called
     * rs.next() and checked it returned true.
     */
    private static SSLCertificateMetadata createCertificateMetadata(ResultSet rs) throws SQLException {
        final Integer certId = rs.getInt("ssl_certificate_id");
        final String alias = rs.getString("cert_alias");
        final String sha256 = rs.getString("fingerprint_sha256");
        final String sha1 = rs.getString("fingerprint_sha1");
        final String issuer = rs.getString("issuer");
        final String subject = rs.getString("subject");
        // These columns are read with getDate, while lastUpdate reads last_updated with
        // getTimestamp, so the values come back as java.sql.Date.
        final Date validFrom = rs.getDate("valid_from");
        final Date validTo = rs.getDate("valid_to");

        final SSLCertificateMetadata metadata = new SSLCertificateMetadata();
        metadata.setCertificateId(certId);
        metadata.setAlias(alias);
        metadata.setSha256Fingerprint(sha256);
        metadata.setSha1Fingerprint(sha1);
        metadata.setIssuer(issuer);
        metadata.setSubject(subject);
        metadata.setValidFrom(validFrom);
        metadata.setValidTo(validTo);
        return metadata;
    }

    @Override
    public void deleteCertificate(int certId) throws HubStorageException {
        try (final SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            // The result of execute is not checked, so deleting an id that does not exist reports
            // nothing here.
            ctx.execute(DELETE_CERT, certId);
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }

    }

    @Override
    public DataServiceMeta lastUpdate() throws HubStorageException {
        try (final SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            // The aggregate query always yields one row: column 1 is the newest last_updated and
            // column 2 is the row count.
            final ResultSet rs = ctx.select("SELECT MAX(last_updated), COUNT(*) FROM SSL_PUBLIC_CERTIFICATE");
            if (rs.next()) {
                final int rows = rs.getInt(2);
                // On an empty table the count is 0 and MAX is null, so EMPTY is returned instead
                // of a meta with a null date. With three rows, the result is
                // DataServiceMeta(newest stamp, 3).
                if (rows > 0) {
                    final Date modified = rs.getTimestamp(1);
                    return new DataServiceMeta(modified, rows);
                } else {
                    return DataServiceMeta.EMPTY;
                }

            } else {
                // Covers a result with no row at all, giving the same EMPTY answer as an empty
                // table.
                return DataServiceMeta.EMPTY;
            }
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }

    }

}
