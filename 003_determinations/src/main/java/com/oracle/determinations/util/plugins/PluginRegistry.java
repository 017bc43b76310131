/*
 * Collects plugin factory objects from class names, Class objects, ready-made instances or jar
 * files in a classpath directory, then builds plugin instances from them on request. Every
 * registration route ends in registerFactory(Plugin), which keeps one factory per canonical name
 * in registration order. The routes that start from a Class first require that it implements
 * Plugin and can be built with a no-argument constructor. instantiatePlugins walks the stored
 * factories in that order, keeps those that match the requested type, and calls their getInstance
 * method. Failures while scanning jars or creating factories are logged and skipped.
 */
package com.oracle.determinations.util.plugins;

import com.oracle.determinations.util.reflection.ClassWrapper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PluginRegistry {

    /**
     * Name of the method that instantiatePlugins invokes on each matching factory to obtain a
     * plugin instance.
     */
    private static final String FACTORY_METHOD = "getInstance";
    /**
     * Compared against the lowercased file name, so a file named "A.JAR" is scanned as well.
     */
    private static final String LIB_EXT = ".jar";

    /**
     * Factories in registration order; instantiatePlugins iterates this list, so earlier
     * registrations produce earlier entries in its result.
     */
    private ArrayList<Plugin> factoryRegistry = new ArrayList<Plugin>();
    /**
     * Index from canonical name to factory, kept in step with factoryRegistry and used only to
     * reject a second factory with the same name.
     */
    private HashMap<String, Plugin> factoryMap = new HashMap<String, Plugin>();

    private static Logger log = LogManager.getLogger(PluginRegistry.class);

    public PluginRegistry() {

    }

    /**
     * Names are handled in order, and the first one that cannot be loaded throws, leaving the
     * names before it registered.
     */
    public void addPlugins(String[] classNames) {
        for (int i = 0; i < classNames.length; i++) {
            addPlugins(classNames[i]);
        }
    }

    /**
     * The class must be visible to this class's own loader; a missing class becomes
     * IllegalArgumentException, while problems inside registerFactory are only logged.
     */
    public void addPlugins(String className) {
        try {
            Class<?> c = this.getClass().getClassLoader().loadClass(className);
            registerFactory(c);
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("Class '" + className + "' could not be loaded: " + ex.getMessage());
        }
    }

    public void addPlugins(Plugin[] pluginFactories) {
        for (int i = 0; i < pluginFactories.length; i++) {
            addPlugins(pluginFactories[i]);
        }
    }

    /**
     * Each element takes the same path as a class found in a scanned jar.
     */
    public void addPlugins(List<Class<? extends Plugin>> pluginClasses) {
        for (int i = 0; i < pluginClasses.size(); i++) {
            addPlugins(pluginClasses.get(i));
        }
    }

    /**
     * The object is stored as-is with no constructor check; a second object whose class has the
     * same canonical name is dropped with a warning.
     */
    public void addPlugins(Plugin factoryInstance) {
        registerFactory(factoryInstance);
    }

    /**
     * Returns false when dir is not found as a resource, is not a file URL (for example a path
     * inside a jar), or is not a directory; returns true once its jars have been scanned.
     */
    public boolean addPluginsFromDir(String dir) {
        File pluginsDirectory = null;
        URL directoryURL = this.getClass().getClassLoader().getResource(dir);
        if (directoryURL == null) {
            return false;
        }
        // File URLs may contain escaping (% etc.), so decode the path first
        if (directoryURL.getProtocol().equals("file")) {
            String decodedURLPath;

            try {
                // Decoding turns an escaped path such as "my%20plugins" into "my plugins" so that
                // File can find it on disk.
                decodedURLPath = URLDecoder.decode(directoryURL.getPath(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException("UTF-8 encoding is unsupported");
            }
            pluginsDirectory = new File(decodedURLPath);
        }
        if (pluginsDirectory != null && pluginsDirectory.exists() && pluginsDirectory.isDirectory()) {
            this.registerFactories(pluginsDirectory);
            return true;
        } else {
            return false;
        }
    }

    public <T extends Plugin> void addPlugins(Class<T>[] pluginClasses) {
        for (int i = 0; i < pluginClasses.length; i++) {
            addPlugins(pluginClasses[i]);
        }
    }

    public <T extends Plugin> void addPlugins(Class<T> pluginClass) {
        registerFactory(pluginClass);
    }

    public <T extends Plugin> List<T> instantiatePlugins(Class<T> pluginInterface, RegisterArgs args) {
        return instantiatePlugins(pluginInterface, args, false);
    }

    /**
     * A factory is used only if its class is assignable to pluginInterface, and a null result from
     * getInstance is skipped. With fatalExceptions false, a failing factory is logged and the
     * remaining ones still run; with true, the first failure ends the loop.
     */
    public <T extends Plugin> List<T> instantiatePlugins(Class<T> pluginInterface, RegisterArgs args, boolean fatalExceptions) {
        List<T> instances = new ArrayList<T>();

        Iterator<Plugin> factoryIter = factoryRegistry.iterator();
        while (factoryIter.hasNext()) {
            Plugin plugin = factoryIter.next();
            ClassWrapper wrapper = new ClassWrapper(plugin);
            if (pluginInterface.isAssignableFrom(plugin.getClass())) {
                // args is passed as the single argument, or null is passed in place of the
                // argument array when args is absent.
                try {
                    // Instantiate plugin by calling its getInstance method
                    Object pluginInst =
                            wrapper.invokeMethod(
                                plugin,
                                FACTORY_METHOD,
                                pluginInterface,
                                args != null ? new Object[]{args} : null,
                                    false);

                    if (pluginInst != null) {
                        instances.add((T)pluginInst);
                        log.info("Successfully created instance of plugin: " + wrapper.getCanonicalName());
                    }
                } catch (Exception ex) {
                    log.error(
                            "Failed to instantiate a plugin from factory instance for class '"
                                    + wrapper.getCanonicalName() + "'. Reason:" + ex.getMessage(),
                            ex);
                    if (fatalExceptions) {
                        throw ex;
                    }
                }
            }
        }
        return instances;
    }

    /**
     * Only the direct children of dir are scanned; subdirectories and files without the jar suffix
     * are ignored.
     */
    private void registerFactories(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isFile()
                    && f.getName().toLowerCase().endsWith(LIB_EXT)) {
                processLib(f);
            }
        }
    }

    /**
     * Each jar gets its own URLClassLoader whose parent is this class's loader, so classes in the
     * jar can see the host's classes.
     */
    private void processLib(File libFile) {
        try {
            URL fileUrl = libFile.toURL();
            URLClassLoader loader = new URLClassLoader(new URL[]{fileUrl}, this.getClass().getClassLoader());

            JarInputStream jarStream = new JarInputStream(fileUrl.openStream());

            log.info("Searching '" + libFile.getAbsolutePath() + "' for plugins to load.");

            for (JarEntry entry = jarStream.getNextJarEntry(); entry != null; entry = jarStream.getNextJarEntry()) {
                // The name is built by dropping the 6-character ".class" suffix and turning
                // slashes into dots, so "org/example/Foo.class" becomes "org.example.Foo".
                if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".class")) {
                    // Convert a class path in a jar to a Java canonical class name
                    String classname =
                            entry.getName().substring(0, entry.getName().length() - 6).replace('/', '.');
                    try {
                        registerFactory(loader.loadClass(classname));
                    } catch (ClassNotFoundException ex) {
                        log.warn(
                                "Class '" + classname + "' was found but could not be loaded.",
                                ex);
                    } catch (Exception | LinkageError ex) {
                        // LinkageError is caught too, so a class with unresolved dependencies is
                        // skipped and the scan of the jar continues.
                        log.warn("Could not load class '" + classname + "'. Reason: " + ex.toString(), ex);
                    }
                }
            }

            jarStream.close();

        } catch (IOException ex) {
            log.warn("Error reading file or resource '" + libFile.getAbsolutePath() +"'.", ex);
        }
    }

    /**
     * Builds one instance through ClassWrapper and hands it to registerFactory(Plugin). Every
     * failure here is logged rather than thrown, so one bad class does not stop a jar scan.
     */
    private void registerFactory(Class<?> cls) {
        ClassWrapper wrapper = new ClassWrapper(cls);

        try {
            // Check that implements Plugin
            // Check for public constructor that takes no parameters
            // If it has no public constructor that takes no parameters,
            // assume that it's not a plugin
            if (Plugin.class.isAssignableFrom(cls)) {
                if (wrapper.isNullaryConstructable()) {
                    try {
                        Plugin factory = (Plugin) wrapper.createInstance();

                        registerFactory(factory);
                    } catch (Exception ex) {
                        log.error(
                                "Plugin Factory '"
                                        + wrapper.getCanonicalName()
                                        + "' can not be instantiated. Reason: "
                                        + ex.getMessage(),
                                ex);
                    }
                } else {
                    log.info(
                            "Assuming class '"
                                    + wrapper.getCanonicalName()
                                    + "' is not a plugin because it does not implement a public constructor that takes no parameters");
                }
            } else {
                log.info(
                        "Assuming class '"
                                + wrapper.getCanonicalName()
                                + "' is not a plugin because it does does not implement the Plugin interface.");
            }
        } catch (Exception ex) {
            log.warn("Error inspecting class '" + wrapper.getCanonicalName() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Duplicates are detected by the canonical name reported by ClassWrapper; if two instances of
     * one class are registered, only the first reaches instantiatePlugins.
     */
    private void registerFactory(Plugin factory) {
        ClassWrapper wrapper = new ClassWrapper(factory);

        if (!factoryMap.containsKey(wrapper.getCanonicalName())) {
            factoryRegistry.add(factory);
            factoryMap.put(wrapper.getCanonicalName(), factory);

            log.info("Successfully created plugin factory: " + wrapper.getCanonicalName());
        } else {
            log.warn("Factory registry already contains '" + wrapper.getCanonicalName() + "'");
        }
    }
}
