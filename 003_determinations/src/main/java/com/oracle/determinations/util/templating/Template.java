/*
 * Holds a parsed template as an id and an ordered array of operations, built from a file read in a
 * given charset, from a stream, or from operations already parsed; both apply methods pass the
 * template and the context to TemplateWriter for rendering.
 */
package com.oracle.determinations.util.templating;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class Template 
{
	private String mID;
	private TemplateOperation[] mOperations;

	Template(String filePath, Charset charSet) throws IOException
	{
		this(filePath, TemplateReader.readFile(filePath, charSet));
	}
	

	Template(String id, InputStream inputStream)
	{
		this(id, TemplateReader.readStream(inputStream));
	}
	
	Template(String id, TemplateOperation[] operations)
	{
		mID = id;
		mOperations = operations;
	}

	/**
	 * Returns the filled buffer; the boolean that TemplateWriter.write returns is dropped here.
	 */
	StringWriter apply(TemplateContext context) throws IOException
	{
		StringWriter writer = new StringWriter();
		TemplateWriter.write(this, context, writer);
		return writer;
	}

	boolean apply(TemplateContext context, Writer writer) throws IOException
	{
		return TemplateWriter.write(this, context, writer);
	}
	
	String getID() { return mID; }
	
	TemplateOperation[] getOperations() { return mOperations; }
	
}
