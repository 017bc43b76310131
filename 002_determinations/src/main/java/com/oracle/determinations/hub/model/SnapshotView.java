/*
 * Reads a whole project zip into memory on construction, keeping every file entry's bytes by name
 * in archive order. It hands out the first nested .zip entry as the compiled rulebase. Bytes that
 * yield no entries and lack the zip header are rejected with an IOException.
 */
package com.oracle.determinations.hub.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A read-only view of a project archive (the zip a project or deployment version is uploaded as).
 * The compiled rulebase the runtimes load is the archive entry that is itself a zip: the first
 * entry, in archive order, whose name ends in ".zip".
 */
public class SnapshotView {

    private static final String COMPILED_RULEBASE_SUFFIX = ".zip";

    /**
     * Insertion order decides which .zip entry counts as first. A repeated name keeps its first
     * position but takes the later entry's bytes.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    /**
     * @throws IOException when the bytes are not a zip archive
     */
    public SnapshotView(final byte[] projectZip) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(projectZip))) {
            ZipEntry entry;
            final byte[] buffer = new byte[8192];
            // Directory entries are skipped. The inner loop's read returns -1 at the end of the
            // current entry, not of the whole archive.
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = zip.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                entries.put(entry.getName(), out.toByteArray());
            }
        }
        // ZipInputStream yields no entries, rather than an error, for data that is not a zip. So
        // an empty result is tested against the header: an empty zip passes, while other data
        // throws.
        if (entries.isEmpty() && !looksLikeZip(projectZip)) {
            throw new IOException("Project data is not a zip archive");
        }
    }

    /**
     * An empty zip is 22 bytes starting "PK\5\6"; anything else without entries is not a zip.
     */
    private static boolean looksLikeZip(final byte[] data) {
        // Tests only the first two bytes and a minimum length of 4, so any data of four or more
        // bytes that starts with "PK" passes.
        return data.length >= 4 && data[0] == 'P' && data[1] == 'K';
    }

    /**
     * The compiled rulebase, or null when the archive holds none.
     */
    public byte[] getCompiledRulebase() {
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            // The match ignores case, so "Rules.ZIP" counts too; toLowerCase uses the default
            // locale.
            if (entry.getKey().toLowerCase().endsWith(COMPILED_RULEBASE_SUFFIX)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
