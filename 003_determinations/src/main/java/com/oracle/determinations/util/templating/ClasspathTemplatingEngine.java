package com.oracle.determinations.util.templating;

/**
 * Implementation of a templating engine which loads its templates from the class path.
 *
 */
public class ClasspathTemplatingEngine extends TemplatingEngine 
{

	/**
	 * Constructs the templating engine with a path for loading templates from the classpath. For example, if the path
	 * is "foo/bar" and a template file name is 'template.txt' then "foo/bar/template.txt" is the path which will be
	 * used to locate the template within the classpath.
	 *  
	 * @param templatePath a path (excluding filename) for the templates the engine will interface.
	 */
	public ClasspathTemplatingEngine(String templatePath)
	{
		// Passes caching on and classpath loading on; unlike the file engine, classpath templates
		// cannot be set to reload on every use.
		super(templatePath, true, true);
	}

}
