/*
 * Stand-in for the rules engine host: the files of a zip archive (e.g. a compiled rulebase), read
 * into memory.
 */
package com.oracle.determinations.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FilesContainerWithZip implements FilesContainer
{
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

    /**
     * @throws UncheckedIOException when the bytes cannot be read as a zip archive
     */
    public FilesContainerWithZip(byte[] zipData)
    {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipData)))
        {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null)
            {
                if (entry.isDirectory())
                {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = zip.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                }
                files.put(entry.getName(), out.toByteArray());
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot read zip archive", e);
        }
    }

    @Override
    public boolean hasFile(String name)
    {
        return files.containsKey(name);
    }

    @Override
    public InputStream getFileStream(String name)
    {
        byte[] data = files.get(name);
        if (data == null)
        {
            throw new IllegalArgumentException("No file '" + name + "' in the archive");
        }
        return new ByteArrayInputStream(data);
    }
}
