/*
 * Stand-in for the rules engine host: a file uploaded by the user.
 */
package com.oracle.determinations.engine;

import java.util.concurrent.atomic.AtomicLong;

public class UploadFile
{
    private final String fileName;
    private final byte[] data;

    public UploadFile(String fileName, byte[] data)
    {
        this.fileName = fileName;
        this.data = data;
    }

    public String getFileName()
    {
        return fileName;
    }

    public byte[] getData()
    {
        return data;
    }

    /** The extension of the file name without the dot ("" when it has none). */
    public String getFileExtension()
    {
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot + 1) : "";
    }
    /* ADDED-BY-005: members the web interview library calls */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    /* unique among the files of this run, so one file of a group can be named */
    private final String id = Long.toString(NEXT_ID.getAndIncrement());

    public UploadFile(byte[] data, String fileName)
    {
        this(fileName, data);
    }

    public String getId()
    {
        return id;
    }
}
