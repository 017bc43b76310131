/*
 * Holds one attachment's name, file name, content and description in final fields, filled from raw
 * bytes, from an interview attachment or from an uploaded file. The content is exposed as a
 * ByteBuffer in each case.
 */
package com.oracle.determinations.connector.core.data;

import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.InterviewAttachment;

import java.nio.ByteBuffer;

public class Attachment
{
    private final String name;
    private final String fileName;
    private final ByteBuffer data;
    private final String description;

    public Attachment(String name, String fileName, byte[] data, String description)
    {
        this.name = name;
        this.fileName = fileName;
        // ByteBuffer.wrap shares the caller's array rather than copying it, so later changes to
        // that array show through getData.
        this.data = ByteBuffer.wrap(data);
        this.description = description;
    }

    public Attachment(InterviewAttachment attach)
    {
        this.name = attach.getName();
        this.fileName = attach.getFileName();
        this.data = attach.getContentAsBuffer();
        this.description = attach.getDescription();
    }

    public Attachment(UploadFile file)
    {
        // An uploaded file supplies only a file name and data, so name and description stay null.
        this.name = null;
        this.fileName = file.getFileName();
        this.data = ByteBuffer.wrap(file.getData());
        this.description = null;
    }

    public String getName()
    {
        return name;
    }

    public String getFileName()
    {
        return fileName;
    }

    public ByteBuffer getData()
    {
        return data;
    }

    public String getDescription()
    {
        return description;
    }
}
