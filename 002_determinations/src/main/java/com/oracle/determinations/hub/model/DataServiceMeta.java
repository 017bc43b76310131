/*
 * Holds an immutable pair of a last-modified date and a non-negative count, with equality and
 * hashing over both fields. The constructor rejects a null date with NullPointerException and a
 * negative count with IllegalArgumentException. Deserialization maps the EMPTY values back to the
 * shared EMPTY instance.
 */
package com.oracle.determinations.hub.model;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Date;

/**
 * Represents a set of simple metadata for a data service object.
 */
public final class DataServiceMeta implements Serializable
{
  /**
   * Represents an empty instance of simple data service metadata.
   */
	public static final DataServiceMeta EMPTY = new DataServiceMeta(new Date(-1), 0);
	
	private final Date lastModified;
	private final int count;
	
	private static final long serialVersionUID = 454265796070591588L;
	
	public DataServiceMeta(final Date lastModified, final int count)
	{
		if (lastModified == null)
		{
			throw new NullPointerException();
		}
		if (count < 0)
		{
			throw new IllegalArgumentException();
		}
		this.lastModified = lastModified;
		this.count = count;
	}
	
	public Date getLastModified()
	{
		return lastModified;
	}
	
	public int getCount()
	{
		return count;
	}
	
	public boolean equals(final Object other)
	{
		if (this==other)
			return true;
		
		if (other==null || this.getClass()!=other.getClass())
			return false;
		
		final DataServiceMeta that = (DataServiceMeta)other;
		
		return this.count==that.count && this.lastModified.equals(that.lastModified);
	}
	
	public int hashCode()
	{
		int result = this.lastModified.hashCode();
		
		result = 31 * result + this.count;
		
		return result;
	}
	
	public String toString()
	{
		return new StringBuilder()
			.append("DataServiceMeta { ")
			.append("lastModified = '").append(this.lastModified).append("', ")
			.append("count = ").append(this.count)
			.append(" }")
			.toString();
	}
	
	/**
	 * Returns the shared EMPTY instance when the read date and count match it (time -1, count 0),
	 * so == comparisons with EMPTY still hold after serialization.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		if (EMPTY.lastModified.equals(this.lastModified) && EMPTY.count==this.count)
		{
			return EMPTY;
		}
		else
		{
			return this;
		}
	}
}
