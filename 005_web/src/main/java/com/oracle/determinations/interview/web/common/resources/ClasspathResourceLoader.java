/*
 * Resource loader that reads every path through the current thread's context class loader, with
 * caching always enabled.
 */
package com.oracle.determinations.interview.web.common.resources;

import com.oracle.determinations.interview.web.common.exceptions.error.ResourceLoadError;

import java.io.InputStream;

public class ClasspathResourceLoader extends ApplicationResourceLoader {

  public ClasspathResourceLoader(final String resourcesPath, final String templatesPath , final String configPath) {
    super(true, resourcesPath, templatesPath, configPath);
  }

  @Override
  protected InputStream getFile(final String classLoaderPath) {
    try {
      final ClassLoader cl = Thread.currentThread().getContextClassLoader();
      // A missing context loader raises ResourceLoadError, which the catch below then wraps in a
      // second ResourceLoadError.
      if (cl == null)
        throw new ResourceLoadError(classLoaderPath);
      return cl.getResourceAsStream(classLoaderPath);
    } catch (Exception ex) {
      throw new ResourceLoadError(classLoaderPath, ex);
    }
  }

  /**
   * Reports the current time, so each loaded resource carries its load time as its timestamp.
   */
  @Override
  protected long getLastModified(final String filePath) {
    return System.currentTimeMillis();
  }

}
