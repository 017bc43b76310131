/*
 * Checks the encoders made by EncoderFactory through their observable behaviour. The standard
 * password encoder salts its hashes and still verifies bcrypt hashes. The password-based decoding
 * encoder round trips text and bytes only with the same key and salt. A key written into a web or
 * enterprise archive is found through the thread's context class loader. The message digest
 * encoder gives a hex digest and rejects unknown algorithms.
 */
package com.oracle.determinations.hub.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mindrot.jbcrypt.BCrypt;

public class EncoderFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void standardEncoderHashesAndChecksPasswords() throws Exception {
        Encoder encoder = EncoderFactory.getStandardEncoder();
        String hash = encoder.encodeToString("s3cret");
        // Salting makes two hashes of one password differ, yet each still verifies.
        assertNotEquals("salted: same password, other hash", hash, encoder.encodeToString("s3cret"));
        assertTrue(encoder.compare(hash, "s3cret"));
        assertFalse(encoder.compare(hash, "S3cret"));
        // values hashed with bcrypt are still accepted
        assertTrue(encoder.compare(BCrypt.hashpw("old", BCrypt.gensalt(4)), "old"));
        // Text that is no hash at all compares false instead of throwing.
        assertFalse(encoder.compare("not-a-hash", "old"));
    }

    @Test
    public void secretsEncodedWithTheApplicationKeyDecodeOnlyWithIt() throws Exception {
        byte[] salt = EncoderFactory.getRawApplicationSalt();
        DecodingEncoder site = EncoderFactory.getDecodingEncoderPBE("site-key".toCharArray(), salt);
        String encoded = site.encodeToString("db-password");
        // A second encoder built from the same key and salt decodes it, so the result depends only
        // on those inputs and not on the instance.
        assertEquals("db-password", EncoderFactory.getDecodingEncoderPBE("site-key".toCharArray(), salt).decode(encoded));
        assertArrayEquals(new byte[] { 1, 2, 3 }, site.decodeBytes(site.encodeBytes(new byte[] { 1, 2, 3 })));
        try {
            // Decoding with another key may either throw HubIncorrectKeyEncodingException or yield
            // other text; both outcomes pass, but the original text never may.
            String wrong = EncoderFactory.getDecodingEncoderPBE("other-key".toCharArray(), salt).decode(encoded);
            assertNotEquals("db-password", wrong);
        } catch (HubIncorrectKeyEncodingException expected) {
            // the usual outcome
        }
        try {
            // Input that is not valid base64 must fail with HubEncodingException.
            site.decode("%%not base64%%");
            fail();
        } catch (HubEncodingException expected) {
        }
    }

    @Test
    public void keyWrittenIntoAWebAppIsTheOneItReadsBack() throws Exception {
        byte[] salt = EncoderFactory.getRawApplicationSalt();
        String encoded = EncoderFactory.getDecodingEncoderPBE("site-key".toCharArray(), salt).encodeToString("shared");
        String defaultEncoded = EncoderFactory.getDefaultDecodingEncoder().encodeToString("plain");

        File war = tmp.newFile("app.war");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
            // The loop below reads the key back from WEB-INF/classes of the war and from that
            // folder under the module name in the ear, so these two writers must place it there.
            EncoderFactory.writeApplicationKey(zip, "site-key".toCharArray(), salt);
        }
        File ear = tmp.newFile("app.ear");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ear))) {
            EncoderFactory.writeApplicationKey("opa-hub", zip, "site-key".toCharArray(), salt);
        }

        // without a key in the web application the default encoder is used
        assertEquals("plain", EncoderFactory.getDecodingEncoderPBE().decode(defaultEncoded));
        // Each pass points the context class loader at one archive and expects the key written
        // there to decode the shared value.
        for (String webappClasses : new String[] { "jar:" + war.toURI() + "!/WEB-INF/classes/",
                "jar:" + ear.toURI() + "!/opa-hub/WEB-INF/classes/" }) {
            ClassLoader previous = Thread.currentThread().getContextClassLoader();
            // A null parent leaves only the archive's classes folder visible, so the key cannot
            // come from the test class path.
            try (URLClassLoader webapp = new URLClassLoader(new URL[] { new URL(webappClasses) }, null)) {
                Thread.currentThread().setContextClassLoader(webapp);
                assertEquals("shared", EncoderFactory.getDecodingEncoderPBE().decode(encoded));
                assertEquals("shared", EncoderHelper.getDecoded(encoded));
            } finally {
                // Restores the loader so later tests see the usual class path.
                Thread.currentThread().setContextClassLoader(previous);
            }
        }
    }

    @Test
    public void messageDigestEncoderGivesHexDigest() throws Exception {
        Encoder md5 = EncoderFactory.getMDEncoder("MD5");
        // The expected value is the lowercase hex form of the digest: 32 characters for 16 bytes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.encodeToString("abc"));
        assertTrue(md5.compare("900150983cd24fb0d6963f7d28e17f72", "abc"));
        try {
            // An unknown algorithm name must surface as HubEncodingException, which the catch
            // below expects.
            EncoderFactory.getMDEncoder("NO-SUCH");
            fail();
        } catch (HubEncodingException expected) {
        }
    }
}
