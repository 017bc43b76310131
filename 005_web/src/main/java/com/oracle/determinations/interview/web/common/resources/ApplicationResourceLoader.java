/*
 * Loads configuration properties, the default message JSON, binary resources and templates from
 * three root paths, leaving subclasses to decide through getFile and getLastModified how a path
 * becomes a stream and a timestamp. When caching is on, loaded properties and resources are kept
 * in maps keyed by full path, each guarded by its own read-write lock, and the default JSON is
 * kept in a field. getDefaultMessageJSON, getConfiguration and getResource rethrow
 * ResourceLoadError and MissingResourceError unchanged and wrap any other failure in a
 * ResourceLoadError.
 */
package com.oracle.determinations.interview.web.common.resources;

import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.exceptions.error.ResourceLoadError;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;

import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ApplicationResourceLoader {

  /**
   * Created only when caching is enabled; every access sits behind an isCaching check, so these
   * maps are never touched while null.
   */
  private HashMap<String, OPAExtendedProperties> propsCache;
  private HashMap<String, BufferedResource> binCache;
  private JSONObject defaultMsgJSON = null;

  private ReentrantReadWriteLock propsCacheLock = new ReentrantReadWriteLock();
  private ReentrantReadWriteLock binCacheLock = new ReentrantReadWriteLock();

  private boolean isCacheResources;
  private String resourcesPath;
  private String templatesPath;
  private String configPath;

  private static final Logger log = LogManager.getLogger(ApplicationResourceLoader.class);

  protected ApplicationResourceLoader(final boolean isCacheResources, final String resourcesPath, final String templatesPath, final String configPath) {
    this.isCacheResources = isCacheResources;
    this.resourcesPath = resourcesPath;
    this.templatesPath = templatesPath;
    this.configPath = configPath;
    if(isCacheResources) {
      this.propsCache = new HashMap<String, OPAExtendedProperties>();
      this.binCache = new HashMap<String, BufferedResource>();
    }
  }

  /**
   * Returns the stored JSON without locking once it is set; otherwise parses
   * configPath/messages.default.json while holding this loader's monitor, and stores the result
   * only when caching, so with caching off every call reads and parses the file again.
   */
  public JSONObject getDefaultMessageJSON() {
    if (defaultMsgJSON != null)
      return defaultMsgJSON;
    synchronized (this) {
      try (
        final InputStream fs = getFile(configPath + "/" + "messages.default.json")
      ) {
        final JSONObject json = new JSONObject(new JSONTokener(fs));
        if (isCaching())
          defaultMsgJSON = json;
        return json;
      } catch (Exception ex) {
        log.info(ex);
        if (ex instanceof ResourceLoadError) {
          throw (ResourceLoadError) ex;
        } else if (ex instanceof MissingResourceError) {
          throw (MissingResourceError) ex;
        }

        throw new ResourceLoadError(configPath + "/" + "messages.default.json", ex);
      }
    }
  }

  /**
   * Builds configPath/configName.properties, e.g. conf/app.properties, and looks it up under the
   * read lock; on a miss it loads the file with no lock held, then stores it under the write lock,
   * so two threads that miss at once may both load it and the later put replaces the earlier
   * entry.
   */
  public OPAExtendedProperties getConfiguration(final String configName) {
    final String filePath = configPath + "/" + configName + ".properties";
    try {
      if (isCaching()) {
        propsCacheLock.readLock().lock();
        try {
          final OPAExtendedProperties props = propsCache.get(filePath);
          if (props != null) {
            log.info("found config file in cache: " + filePath);
            return props;
          }
        } finally {
          propsCacheLock.readLock().unlock();
        }
      }

      InputStream inStr = null;
      try {
        inStr = getFile(filePath);
        final OPAExtendedProperties props = OPAExtendedProperties.loadFrom(inStr);
        if (isCaching()) {
          log.info("found config file, adding to cache: " + filePath);
          propsCacheLock.writeLock().lock();
          propsCache.put(filePath, props);
          propsCacheLock.writeLock().unlock();
        }
        return props;
      } finally {
        // Close failures are only logged, so they cannot replace the loaded result or the original
        // exception.
        try{ if (inStr != null) inStr.close(); } catch (Exception e) { log.info(e); }
      }
    } catch (Exception ex) {
      log.info(ex);
      if (ex instanceof ResourceLoadError) {
        throw (ResourceLoadError) ex;
      } else if (ex instanceof MissingResourceError) {
        throw (MissingResourceError) ex;
      }

      // This wrapper names the bare configName rather than the full path.
      throw new ResourceLoadError(configName, ex);
    }
  }

  /**
   * Uses the same cache pattern as getConfiguration, on the binary cache, keyed by the path under
   * resourcesPath.
   */
  public BufferedResource getResource(final String resourceFile) {
    try {
      final String filePath = resourcesPath + "/" + resourceFile;
      if (isCaching()) {
        binCacheLock.readLock().lock();
        try {
          final BufferedResource cachedBin = binCache.get(filePath);
          if (cachedBin != null) {
            log.info("found config file in cache: " + resourceFile);
            return cachedBin;
          }
        } finally {
          binCacheLock.readLock().unlock();
        }
      }

      final InputStream fs = getFile(filePath);
      // Keeps the part after the last '/', so img/logo.png gives logo.png, and logo.png stays as
      // it is.
      final int idx = resourceFile.lastIndexOf('/');
      final String fileName = idx > -1 ? resourceFile.substring(idx+1) : resourceFile;
      final BufferedResource bin = new BufferedResource(StreamUtils.readAll(fs), fileName, getLastModified(filePath));
      if (isCaching()) {
        log.info("found config file, adding to cache: " + filePath);
        binCacheLock.writeLock().lock();
        binCache.put(filePath, bin);
        binCacheLock.writeLock().unlock();
      }
      return bin;
    } catch (Exception ex) {
      log.info(ex);
      if (ex instanceof ResourceLoadError) {
        throw (ResourceLoadError) ex;
      } else if (ex instanceof MissingResourceError) {
        throw (MissingResourceError) ex;
      }

      throw new ResourceLoadError(resourceFile, ex);
    }
  }

  /**
   * Not cached: each call opens the file again through getFile under templatesPath.
   */
  public InputStream getTemplate(final String templatePath) {
    final String path = templatesPath + "/" + templatePath;
    return getFile(path);
  }

  public boolean isCaching() {
    return isCacheResources;
  }

  protected abstract InputStream getFile(final String path);

  protected abstract long getLastModified(final String filePath);

  /**
   * Joins with a dot, e.g. messages and en-US give messages.en-US.
   */
  public static String getResourceBundleName(final String bundleName, final String locale){
    return bundleName + '.' + locale;
  }

}
