/*
 * Adapts an ApplicationResourceLoader so Velocity can load templates through it. Velocity must
 * call init before any load: init pulls the delegate from the loader's properties, and a load
 * before that finds a null delegate. Each template name is then passed unchanged to the delegate's
 * getTemplate.
 */
package com.oracle.determinations.interview.web.common.templatingengine.local;

import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;

import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Velocity resource loader that delegates template loading to an
 * <code>ApplicationResourceLoader</code>.
 *
 */
public class TemplateResourceLoaderShim extends ResourceLoader
{
    /**
     * The configuration must hold the ApplicationResourceLoader object itself under this key, not
     * a class name or string.
     */
    public static final String DELEGATE_PROP = "delegate";
    
    private ApplicationResourceLoader delegate;
    
    public void init(ExtendedProperties er)
    {
        delegate = (ApplicationResourceLoader)er.get(DELEGATE_PROP);
        if (delegate == null)
        {
            // Failing here, at setup, stops a missing delegate from surfacing later as a null
            // dereference on the first template load.
            throw new IllegalArgumentException("Missing resource manager delegate");
        }
    }

    public InputStream getResourceStream(String resourceName)
            throws ResourceNotFoundException
    {
        try
        {
            return delegate.getTemplate(resourceName);
        }
        catch(Exception ex)
        {
            // Any failure from the delegate, checked or unchecked, becomes a
            // ResourceNotFoundException that keeps the cause and names the resource.
            throw new ResourceNotFoundException("can not load resource: "+resourceName, ex);
        }
    }

    public boolean isSourceModified(Resource resource)
    {        
        // Templates are reported as never modified, so Velocity sees no change that would make it
        // reload one.
        return false;
    }

    public long getLastModified(Resource resource)
    {        
        return 0;
    }
}
