package com.oracle.determinations.util.templating;

/**
 * Implementation of a templating engine which loads its templates from either an absolute path or relative to the 
 * application running directory.
 *
 */
public class FileTemplatingEngine extends TemplatingEngine 
{
	/**
	 * Constructs the templating engine with a path for loading templates. For example, if the path
	 * is "foo/bar" and a template file name is 'template.txt' then "foo/bar/template.txt" is the path which will be
	 * used to locate the template.
	 * 
	 * @param templatePath a path (excluding filename) for the templates the engine will interface.
	 * @param cacheTemplates whether or not the templates will be cached once loaded. Normally these should be cached but
	 * the option exists to disable this so they are reloaded every time they are used to support the updating of templates
	 * without the need to instantiate a new instance of this templating engine.
	 */
	public FileTemplatingEngine(String templatePath, boolean cacheTemplates)
	{
		// Always loads from the file system, never the classpath; only the caching flag is left to
		// the caller.
		super(templatePath, cacheTemplates, false);
	}

}
