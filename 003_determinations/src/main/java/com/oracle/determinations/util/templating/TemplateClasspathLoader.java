/*
 * Opens template resources through the class loader of this class, under a base path fixed at
 * construction, and throws TemplateNotFoundException rather than returning null.
 */
package com.oracle.determinations.util.templating;

import com.oracle.determinations.util.text.StringUtils;

import java.io.InputStream;

final class TemplateClasspathLoader  
{
	
	private String mTemplateBasePath;
		
	TemplateClasspathLoader(String basePath)
	{
		// One leading and one trailing slash are removed, e.g. "/foo/bar/" becomes "foo/bar", so
		// the joined resource name has no leading slash.
		if (!StringUtils.isEmpty(basePath)) {
			// make sure the template base path has no leading or trailing slash so we can
			// form the template path that includes it later..
			basePath = basePath.startsWith("/") ? 
					basePath.substring(1) : basePath;
			basePath = basePath.endsWith("/") ? 
					basePath.substring(0, basePath.length() - 1) : basePath;
		}
		mTemplateBasePath = basePath;
	}
	
    public InputStream getResourceStream(String templateName) 
    {
        InputStream templateStream = null;

        try
        {
        	ClassLoader cl = getClass().getClassLoader();

            if (cl != null)
            {
            	// Base "foo/bar" with name "t.txt" gives "foo/bar/t.txt"; an empty base gives the
            	// bare name.
            	String templatePath = (StringUtils.isEmpty(mTemplateBasePath) ? "" :
           			mTemplateBasePath + "/") + templateName;
                templateStream = cl.getResourceAsStream(templatePath);
            }
        	
        }
        catch(Exception ex)
        {
            try
            {
                if (templateStream != null)
                {
                	templateStream.close();
                    templateStream = null;
                }
            }
            catch(Exception e)
            {
            	// ignored..
            }
        }
        // A missing resource, a null class loader and a caught exception all leave the stream null
        // and end here.
        if (templateStream == null)
        {
        	throw new TemplateNotFoundException("Could not find template '" + templateName + "' under configured templates folder path '" + mTemplateBasePath + "'");
        }
        return templateStream;
    }
	
}
