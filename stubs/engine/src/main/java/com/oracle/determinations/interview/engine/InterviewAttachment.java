/*
 * Stand-in for the interview engine host: a file attached to an interview (uploaded, generated or a signature),
 * optionally owned by an entity instance.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.nio.ByteBuffer;

public class InterviewAttachment
{
    private final String name;
    private final String fileName;
    private final byte[] content;
    private final InterviewInstanceIdentifier ownerInstanceIdentifier;
    private final boolean signature;
    private String description;

    public InterviewAttachment(String fileName, byte[] content)
    {
        this(fileName, content, null, false);
    }

    public InterviewAttachment(String fileName, byte[] content, InterviewInstanceIdentifier ownerInstanceIdentifier)
    {
        this(fileName, content, ownerInstanceIdentifier, false);
    }

    public InterviewAttachment(String fileName, byte[] content, InterviewInstanceIdentifier ownerInstanceIdentifier, boolean signature)
    {
        this(null, fileName, content, ownerInstanceIdentifier, signature);
    }

    /** @param name the name the attachment was given in the interview (null when it has none) */
    public InterviewAttachment(String name, String fileName, byte[] content, InterviewInstanceIdentifier ownerInstanceIdentifier, boolean signature)
    {
        this.name = name;
        this.fileName = fileName;
        this.content = content;
        this.ownerInstanceIdentifier = ownerInstanceIdentifier;
        this.signature = signature;
    }

    public String getName()
    {
        return name;
    }

    public String getFileName()
    {
        return fileName;
    }

    public byte[] getContent()
    {
        return content;
    }

    public ByteBuffer getContentAsBuffer()
    {
        return ByteBuffer.wrap(content).asReadOnlyBuffer();
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /** The instance the attachment belongs to; null for the global instance. */
    public InterviewInstanceIdentifier getOwnerInstanceIdentifier()
    {
        return ownerInstanceIdentifier;
    }

    public boolean isSignature()
    {
        return signature;
    }
}
