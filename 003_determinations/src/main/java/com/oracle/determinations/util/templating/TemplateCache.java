package com.oracle.determinations.util.templating;

import com.oracle.determinations.util.text.StringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Performs the job of caching compiled templates and loading said templates
 * from a file or the classpath.
 */

public class TemplateCache 
{
	private Boolean mCacheTemplates;
	private HashMap<String, Template> mCachedTemplates;
	private TemplateClasspathLoader  mClasspathLoader;
	private boolean mLoadFromClasspath;
	private String mTemplatePath;

	/**
	 * Constructs the template cache for loading templates from the classpath and caching them with the given
	 * template path. For example, if the path is "foo/bar" and a template file name is 'template.txt' then
	 * "foo/bar/template.txt" is the path which will be used to locate the template.
	 * 
	 * @param templatePath a path (excluding filename) for the templates the cache will interface.
	 */
	public TemplateCache(String templatePath)
	{
		this(templatePath, true, true);
	}
	

	/**
	 * 
	 * Constructs the template cache for loading templates and caching them.
	 * @param templatePath a path (excluding filename) for the templates the cache will interface.
	 * e.g. If this path is "config/templates" and your template filename is "batchJob.xml", then the path used
	 * to read the file will be "config/templates/batchJob.xml".
	 * @param cacheTemplates whether or not the templates will be cached once loaded.
	 * @param loadFromClasspath whether or not the templates are loaded from the classpath or file system.
	 */
	public TemplateCache(String templatePath, Boolean cacheTemplates, boolean loadFromClasspath)
	{
		mCacheTemplates = cacheTemplates;
		mCachedTemplates = new HashMap<>();
		mClasspathLoader = loadFromClasspath ?  
						new TemplateClasspathLoader(templatePath) : null;
		mLoadFromClasspath = loadFromClasspath;
		mTemplatePath = templatePath;
		
		if (!StringUtils.isEmpty(mTemplatePath)) {
			// make sure the template path has no leading or trailing slash so we can
			// form the template path that includes it later..
			mTemplatePath = mTemplatePath.indexOf("/") == 0 ? 
					mTemplatePath.substring(1) : mTemplatePath;
			// Checked after the leading slash is removed, so "/foo/" becomes "foo". Only one slash
			// is stripped at each end, so "//foo" keeps one.
			mTemplatePath = mTemplatePath.indexOf("/") == (mTemplatePath.length()-1) ? 
					mTemplatePath.substring(0, mTemplatePath.length() - 1) : mTemplatePath;
		}
	}

	/**
	 * Loads the template from file or the classpath using the specified character set.
	 * @param templateName the name of the template to load (includes filename + extension)
	 * @param charset the character set expected for the template content.
	 * @return the template loaded. This will either be a new instance of a template just loaded or
	 * a cached instance if cached templates is enabled.
	 */
	Template getTemplate(String templateName, Charset charset)
	{
		String fullPath = templateName;
		
		// An empty base path leaves the template name used as given, with no separator.
		if (!StringUtils.isEmpty(mTemplatePath)) {
			fullPath = (mTemplatePath + "/" + fullPath);
		}
		
		Template template = null;
		
		// The key is the full path, so identical names under different base paths never collide.
		if (mCacheTemplates && mCachedTemplates.containsKey(fullPath)) {
			template =  mCachedTemplates.get(fullPath);
		}

		if (template == null)
		{
			try {
				// Classpath loading resolves the bare template name against the loader's own base
				// path, while file loading uses the full path made absolute against the working
				// directory.
				template = mLoadFromClasspath ? new Template(templateName, mClasspathLoader.getResourceStream(templateName)) : 
					new Template(new File(fullPath).getAbsolutePath(), charset);
			} 
			catch (Exception ex)
			{
				// Any load failure, including a missing classpath template, comes back as the
				// unchecked TemplateInvalidException.
				throw new TemplateInvalidException(ex);
			}
			
			// With caching off the template is parsed again on every call.
			if (mCacheTemplates)
			{
				mCachedTemplates.put(fullPath, template);
			}
	    }

		return template;
	}
	

}
