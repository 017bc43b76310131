/*
 * Holds the variables and named macros used while rendering, plus an optional TemplateCache for
 * fetching other templates. get, put and storeValue strip a "$" or "${...}" wrapper from keys, so
 * "$name", "${name}" and "name" reach one entry. storeValue snapshots a key's value, or null if
 * absent, and restoreValue later puts it back or removes the key.
 */
package com.oracle.determinations.util.templating;

import com.oracle.determinations.util.text.StringUtils;

import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TemplateContext 
{
	static final String VELOCITY_COUNT = "velocityCount";
	
	private static final Logger log = LogManager.getLogger(TemplateContext.class);
	
	private final HashMap<String, Object> mContext;
	private final HashMap<String, TemplateDirective> mMacros;
	private TemplateCache mCache;

	public TemplateContext()
	{
		mContext = new HashMap<>();
		mMacros = new HashMap<>();
		mCache = null;
	}
	
	public TemplateContext(Map properties)
	{
		this();
		addProperties(properties);
	}
	
	/**
	 * Copies only the parent's variables; macros and the cache are not carried over, so
	 * getTemplate returns null until setCache is called.
	 */
	public TemplateContext(TemplateContext parentContext)
	{
		this(parentContext.mContext);
	}

	/**
	 * Only MACRO directives are kept, keyed by name; a later one with the same name replaces the
	 * earlier one.
	 */
	void addMacro(TemplateDirective macro)
	{
		if (macro != null && macro.getDirectiveType() == TemplateDirectiveType.MACRO)
		{
			mMacros.put(macro.getVariable(), macro);
		}
	}
	
	/**
	 * Keys are stored by toString() without the "$" stripping that put applies.
	 */
	public void addProperties(Map properties)
	{
		for (Object key : properties.keySet())
		{
			mContext.put(key.toString(), properties.get(key));
		}
	}
	
	public boolean containsKey(String key)
	{
		return mContext.containsKey(key);
	}
	
	/**
	 * The two-argument form catches its own errors, so this returns whatever was written before a
	 * failure.
	 */
	public String evaluate(String content)
	{
		StringWriter sw = new StringWriter();
		
		try {
			evaluate(content, sw);
		} 
		catch(Exception ex)
		{
			log.debug("Cannot evaluate template content", ex);
			return "";
		}
		
		return sw.toString();
	}
	
	public boolean evaluate(String content, Writer writer)
	{
		try 
		{
			Template t = TemplateReader.parseContent(content);
			return t.apply(this, writer);
		} 
		catch(Exception ex)
		{
			log.debug("Cannot evaluate template content", ex);
			return false;
		}
	}
	
	public Object get(String key)
	{
		return  mContext.get(sanitiseKey(key));
	}
	
	TemplateDirective getMacro(String variable)
	{
		return  mMacros.get(variable);
	}

	Template getTemplate(String arg)
	{
		return getTemplate(arg, StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * The charset is used only for file-based caches; the classpath branch in TemplateCache
	 * ignores it.
	 */
	Template getTemplate(String arg, Charset charset)
	{
		return mCache == null ? null : mCache.getTemplate(arg, charset);
	}

	public void put(String key, Object value)
	{
		mContext.put(sanitiseKey(key), value);
	}
	
	private void remove(String key)
	{
		mContext.remove(key);
	}

	void restoreValue(TemplateContextValue value)
	{
		if (value.getValue() == null)
		{
			remove(value.getName());
		}
		else
		{
			put(value.getName(), value.getValue());
		}
	}

	void restoreValues(TemplateContextValue[] values)
	{
		if (values != null)
		{
			for (TemplateContextValue value : values)
			{
				restoreValue(value);
			}
		}
	}
	
	/**
	 * "$name" and "${name}" both become "name"; "{name}" is unchanged because braces are stripped
	 * only after a "$".
	 */
	private static String sanitiseKey(String key)
	{
		String newKey = key;
		
		if (!StringUtils.isEmpty(newKey)) 
		{
			// keys may be given as "$name" or "${name}"; strip the prefix and braces.
			if (newKey.startsWith("$"))
			{
				newKey = newKey.substring(1);
				
				if (newKey.startsWith("{") && newKey.endsWith("}"))
				{
					newKey = newKey.substring(1, newKey.length() - 1);
				}
			}
		}
		
		return newKey;
	}

	void setCache(TemplateCache templateCache)
	{
		mCache = templateCache;
	}

	public int size()
	{
		return mContext.size();
	}
	
	/**
	 * Because restoreValue treats null as absent, a key present with a null value is removed on
	 * restore.
	 */
	TemplateContextValue storeValue(String key)
	{
		key = sanitiseKey(key);
		
		if (containsKey(key))
		{
			return new TemplateContextValue(key, get(key));
		}
		else
		{
			return new TemplateContextValue(key, null);
		}
	}

}
