/*
 * Extracts a short product version from a zipped project: it finds the first entry whose name ends
 * in ".xprj", loads that entry as XML and takes the root element's product-version attribute up
 * to, but not including, its last dot. getOPAVersionFromZippedProject works on bytes already held
 * in a ByteBuffer, while main reads a zip file from disk and prints every entry name, adding the
 * version after each ".xprj" entry.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.xml.dom.XmlDocument;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class OPAProjectUtil
{
    private OPAProjectUtil()
    {
    }


    public static String getOPAVersionFromZippedProject(ByteBuffer data)
    {
       try
       {
           ZipInputStream zipReader = new ZipInputStream(new ByteBufferInputStream(data));
           try
           {
               String version = null;
               ZipEntry entry;

               // Advances entry by entry until a name ends in ".xprj"; running out of entries
               // returns null.
               do
               {
                   if (null == (entry = zipReader.getNextEntry()))
                   {
                       zipReader.close();
                       return null;
                   }
               }
               while (!entry.getName().endsWith(".xprj"));

               XmlDocument doc = new XmlDocument();

               // getNextEntry left the stream at the start of this entry's data, so the document
               // is parsed from that entry alone.
               doc.load(zipReader);

               String productVersion = doc.getDocumentElement().getAttribute("product-version");
               int lastDotIdx = productVersion.lastIndexOf(".");

               version = productVersion.substring(0, lastDotIdx);

               return version;
           }
           finally
           {
               // Closes the reader on every path, including the early return and any exception.
               if (null != zipReader)
               {
                   zipReader.close();
               }
           }
       }
       catch (IOException ex)
       {
           return null;
       }
    }

    /**
     * Reads the whole file into memory in 16384-byte chunks, then lists its entries.
     */
    public static void main(String[] args)
    {
        String zipName = "C:\\Users\\someuser\\Downloads\\Product Recommendation 122 (1).zip";
        try
        {
            ByteBuffer projectData;

            try (ByteBufferOutputStream baos = new ByteBufferOutputStream(16384))
            {
                try (FileInputStream fis = new FileInputStream(zipName))
                {

                    byte[] buff = new byte[16384];
                    int count;

                    // read returns -1 at end of file, which ends the copy loop.
                    for (count = fis.read(buff); count >= 0; count = fis.read(buff))
                        baos.write(buff, 0, count);

                    baos.flush();
                }

                projectData = baos.toByteBuffer();

                ZipInputStream zipReader = new ZipInputStream(new ByteBufferInputStream(projectData));
                ZipEntry entry;

                // Unlike getOPAVersionFromZippedProject, this loop does not stop at the first
                // ".xprj" entry and prints a version for each one.
                while (null != (entry = zipReader.getNextEntry()))
                {
                    if (entry.getName().endsWith(".xprj"))
                    {
                        XmlDocument doc = new XmlDocument();

                        doc.load(zipReader);

                        String productVersion = doc.getDocumentElement().getAttribute("product-version");
                        int lastDotIdx = productVersion.lastIndexOf(".");

                        System.out.println(entry.getName() + ": " + productVersion.substring(0, lastDotIdx));
                    }
                    else
                        System.out.println(entry.getName());
                }

                zipReader.close();
            }
        }
        catch (IOException ex)
        {
        }
    }
}
