// Stand-in for the mobile container's start of an application: it does the container's part and no more.
// It reads the app descriptor (see AppDescriptor), unpacks the app's files into the active directory,
// points the named connections at their endpoints, sets preference, device and security values, starts
// the application lifecycle listener, activates the feature on screen, creates the data controls and
// managed beans under their EL names, and then runs EL commands typed on standard input or read from a
// file, printing each result. The data controls made at the start serve the feature shown at the start
// (and any feature the launcher has not shown); a feature the "feature" command shows gets its own instances
// when it is first shown, as each feature has its own in the container, made in its context (a data control
// takes its types from the feature's page, AdfmfJavaUtilities.getActiveContextId()); #{data.<name>},
// page method bindings and invokeDataControlMethod then reach the instance of the feature on screen.
// Commands:
//   get #{expr}                 the value of an expression
//   set #{expr} = value         a value (text, or #{expr} for any other type)
//   invoke #{bean.method(args)} a method expression (with or without arguments); prints its result
//   action #{bean.listener}     an action listener, called with an ActionEvent as a button would
//   change #{bean.listener} = v a value-change listener, called with a ValueChangeEvent (new value v)
//   flow [bean]                 a task flow starts: its pageFlow-scoped beans (or the one named) are made anew
//   feature <id>                shows another feature (deactivates the old one's listener, activates the new); its data controls are made the first time
//   page <id>                   opens a page in the feature on screen: #{bindings} are then its page definition's
//   openurl <url>               opens the app through its custom URL scheme (the OpenURL event)
//   network on|off              the device's network connection
//   stop                        stops the application (deactivate, stop)
// Lines starting with "//" and blank lines are skipped. Results print as "= value", errors as "! error".
package oracle.adfmf.host.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.el.CompositeELResolver;
import javax.el.ELClass;
import javax.el.ELContext;
import javax.el.ELException;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.MethodExpression;
import javax.el.StaticFieldELResolver;
import javax.el.ValueExpression;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.event.Event;
import oracle.adfmf.framework.event.EventSourceFactory;
import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.host.Host;
import oracle.adfmf.host.PageDefinitions;
import oracle.adfmf.host.Preferences;

public class Launcher {
  /** Where the descriptor is looked up on the class path when none is named. */
  public static final String DEFAULT_DESCRIPTOR = "META-INF/mobile-application.xml";

  private static final Logger LOG = Logger.getLogger("oracle.adfmf.host.launcher");
  private static final ExpressionFactory FACTORY = ExpressionFactory.newInstance();

  private final AppDescriptor descriptor;
  private final Map<String, Class<?>> imports = new LinkedHashMap<String, Class<?>>();
  private final Map<String, Object> dataControls = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
  /** The features whose data controls are made (the one shown at the start has those of the start). */
  private final java.util.Set<String> featuresWithDataControls = Collections.synchronizedSet(new java.util.HashSet<String>());
  private oracle.adfmf.application.LifeCycleListener applicationListener;
  private oracle.adfmf.feature.LifeCycleListener featureListener;
  private String currentFeature;
  private boolean stopped;

  private Launcher(AppDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  /**
   * Starts the application of a descriptor (a file path, or a class-path resource) with the container
   * settings file given (may be null: then the mobile.container.settings property, if any).
   */
  public static Launcher start(String descriptorLocation, String settingsFile) throws Exception {
    if (settingsFile != null) {
      Host.loadSettings(settingsFile);
    } else {
      Host.loadSettings();
    }
    AppDescriptor descriptor;
    try (InputStream in = open(descriptorLocation == null ? DEFAULT_DESCRIPTOR : descriptorLocation)) {
      descriptor = AppDescriptor.read(in);
    }
    Launcher launcher = new Launcher(descriptor);
    launcher.startApplication(settingsFile == null ? null : readProperties(settingsFile));
    return launcher;
  }

  private static InputStream open(String location) throws IOException {
    File file = new File(location);
    if (file.isFile()) {
      return new FileInputStream(file);
    }
    InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(location);
    if (in == null) {
      throw new IOException("no app descriptor " + location + " (neither a file nor on the class path)");
    }
    return in;
  }

  private static Properties readProperties(String path) throws IOException {
    Properties properties = new Properties();
    try (Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
      properties.load(in);
    }
    return properties;
  }

  private void startApplication(Properties settings) throws Exception {
    unpackFiles();
    for (Map.Entry<String, String> connection : descriptor.connections.entrySet()) {
      if (Host.getConnection(connection.getKey()) == null) {
        Host.setConnection(connection.getKey(), connection.getValue());
      }
    }
    for (Map.Entry<String, String> info : descriptor.application.entrySet()) {
      if (System.getProperty("mobile.app." + info.getKey()) == null) {
        System.setProperty("mobile.app." + info.getKey(), info.getValue());
      }
    }
    List<String> featureIds = new java.util.ArrayList<String>();
    for (AppDescriptor.Entry feature : descriptor.features) {
      featureIds.add(feature.name);
      if (feature.attributes.containsKey("icon")) {
        Host.setFeatureIcon(feature.name, feature.attributes.get("icon"));
      }
    }
    if (Host.getFeatures().isEmpty()) {
      Host.setFeatures(featureIds);
    }
    if (!descriptor.features.isEmpty() && !featureIds.contains(Host.getFeatureId())) {
      Host.setFeatureId(featureIds.get(0));
    }
    setValues("preferenceScope", "preference.", descriptor.preferences, settings);
    setValues("deviceScope", "device.", descriptor.device, settings);
    setValues("securityContext", "security.", descriptor.security, settings);
    for (String className : descriptor.imports) {
      Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
      imports.put(type.getSimpleName(), type);
    }
    for (String path : descriptor.pageDefinitions) {
      try (InputStream in = open(path)) {
        PageDefinitions.load(in);
      }
    }
    // The registry of data controls is reachable as #{data.<name>}: the instances of the feature on screen.
    Host.registerBean("data", new java.util.AbstractMap<String, Object>() {
      @Override
      public Object get(Object name) {
        return Host.getDataControl(String.valueOf(name));
      }

      @Override
      public java.util.Set<Map.Entry<String, Object>> entrySet() {
        Map<String, Object> inUse = new LinkedHashMap<String, Object>();
        for (String name : dataControls.keySet()) {
          inUse.put(name, Host.getDataControl(name));
        }
        return inUse.entrySet();
      }
    });

    if (descriptor.lifecycleListener != null && !descriptor.lifecycleListener.isEmpty()) {
      applicationListener = (oracle.adfmf.application.LifeCycleListener) instantiate(descriptor.lifecycleListener);
      applicationListener.start();
      applicationListener.activate();
    }
    showFeature(Host.getFeatureId());
    // Managed beans first: data controls and beans read other beans through EL while they are made.
    for (AppDescriptor.Entry entry : descriptor.beans) {
      Object bean = create("bean", entry);
      if (bean != null) {
        String scope = entry.attributes.get("scope");
        if (scope == null || scope.isEmpty() || scope.equals("none")) {
          // A bean of scope none is registered here as one shared instance that every expression
          // reaches, unlike the container, where each reference to a none-scoped managed bean
          // makes a new instance.
          Host.registerBean(entry.name, bean);
        } else {
          MafElContext.getScope(scope + "Scope").put(entry.name, bean);
        }
      }
    }
    createDataControls((name, dataControl) -> {
      dataControls.put(name, dataControl);
      Host.registerDataControl(name, dataControl);
    });
    featuresWithDataControls.add(Host.getFeatureId());
  }

  /** The data controls of a feature shown for the first time, made while it is on screen. */
  private void createDataControls(String featureId) {
    if (featuresWithDataControls.add(featureId)) {
      createDataControls((name, dataControl) -> Host.registerDataControl(featureId, name, dataControl));
    }
  }

  /** Makes the descriptor's data controls in the context on screen, handing each to register by its name. */
  private void createDataControls(java.util.function.BiConsumer<String, Object> register) {
    for (AppDescriptor.Entry entry : descriptor.dataControls) {
      Object dataControl = create("data control", entry);
      if (dataControl != null) {
        register.accept(entry.name, dataControl);
      }
    }
  }

  /** Copies the app's files from the class path into the container's active directory. */
  private void unpackFiles() throws IOException {
    String active = oracle.adfmf.util.Utility.getStorageLocations().getActiveDirectory();
    for (String path : descriptor.files) {
      String resource = (descriptor.filesRoot == null || descriptor.filesRoot.isEmpty() ? "" : descriptor.filesRoot + "/") + path;
      try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
        if (in == null) {
          throw new IOException("the app file " + resource + " is not on the class path");
        }
        File target = new File(active, path);
        target.getParentFile().mkdirs();
        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    for (Map.Entry<String, List<String>> jar : descriptor.jars.entrySet()) {
      File target = new File(active, jar.getKey());
      target.getParentFile().mkdirs();
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(target))) {
        for (String entry : jar.getValue()) {
          try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(entry)) {
            if (in == null) {
              throw new IOException("the jar entry " + entry + " is not on the class path");
            }
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
            out.closeEntry();
          }
        }
      }
    }
  }

  /**
   * Sets the descriptor's values, then (preferences) those the app kept, then the settings file's
   * (prefix.name=value), into a scope.
   */
  private static void setValues(String scope, String prefix, List<AppDescriptor.Value> values, Properties settings) {
    Map<String, String> types = new LinkedHashMap<String, String>();
    for (AppDescriptor.Value value : values) {
      types.put(value.name, value.type);
      putNested(MafElContext.getScope(scope), value.name, value.typed());
    }
    if (scope.equals("preferenceScope")) {
      // the values the app set at its earlier starts on this storage root
      for (Map.Entry<String, Object> kept : Preferences.stored().entrySet()) {
        putNested(MafElContext.getScope(scope), kept.getKey(), kept.getValue());
      }
    }
    if (settings != null) {
      for (String key : settings.stringPropertyNames()) {
        if (key.startsWith(prefix)) {
          String name = key.substring(prefix.length());
          String type = types.containsKey(name) ? types.get(name) : "string";
          putNested(MafElContext.getScope(scope), name, AppDescriptor.convert(settings.getProperty(key).trim(), type));
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void putNested(Map<String, Object> map, String dottedName, Object value) {
    String[] names = dottedName.split("\\.");
    for (int i = 0; i < names.length - 1; i++) {
      Object next = map.get(names[i]);
      if (!(next instanceof Map)) {
        next = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
        map.put(names[i], next);
      }
      map = (Map<String, Object>) next;
    }
    map.put(names[names.length - 1], value);
  }

  private static Object instantiate(String className) throws Exception {
    Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    try {
      return type.getConstructor().newInstance();
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }

  /** A data control or bean: its public no-argument constructor, or the static factory method named. */
  private Object create(String kind, AppDescriptor.Entry entry) {
    try {
      String factory = entry.attributes.get("factory");
      if (factory != null && !factory.isEmpty()) {
        Class<?> type = Class.forName(entry.className, true, Thread.currentThread().getContextClassLoader());
        return type.getMethod(factory).invoke(null);
      }
      return instantiate(entry.className);
    } catch (Throwable e) {
      // The container reports a bean that cannot be made and goes on; pages using it then fail.
      Host.record(Host.describe("cannot create " + kind + " " + entry.name, describe(e)));
      LOG.log(Level.WARNING, "cannot create " + kind + " " + entry.name, e);
      return null;
    }
  }

  private void showFeature(String featureId) throws Exception {
    if (featureListener != null) {
      featureListener.deactivate();
      featureListener = null;
    }
    Host.setFeatureId(featureId);
    currentFeature = featureId;
    for (AppDescriptor.Entry feature : descriptor.features) {
      String listener = feature.className;
      if (feature.name.equals(featureId) && listener != null && !listener.isEmpty()) {
        featureListener = (oracle.adfmf.feature.LifeCycleListener) instantiate(listener);
        featureListener.activate();
      }
    }
  }

  /** The data controls made, by name. */
  public Map<String, Object> getDataControls() {
    return dataControls;
  }

  public String getCurrentFeature() {
    return currentFeature;
  }

  /** The EL context of commands: the container's scopes and beans, plus the descriptor's imported classes. */
  private ELContext context() {
    ELContext context = new MafElContext() {
      private final CompositeELResolver resolver = new CompositeELResolver();

      {
        resolver.add(new ImportResolver());
        resolver.add(new StaticFieldELResolver());
        resolver.add(super.getELResolver());
      }

      @Override
      public ELResolver getELResolver() {
        return resolver;
      }
    };
    // Imported classes can also be constructed: #{Name(arguments)}.
    for (Class<?> type : imports.values()) {
      context.getImportHandler().importClass(type.getName());
    }
    return context;
  }

  /** Resolves the simple name of an imported class to the class itself (for its static members). */
  private class ImportResolver extends ELResolver {
    @Override
    public Object getValue(ELContext context, Object base, Object property) {
      if (base == null && property != null && imports.containsKey(property.toString())) {
        context.setPropertyResolved(true);
        return new ELClass(imports.get(property.toString()));
      }
      return null;
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
      return null;
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
      return base == null && property != null && imports.containsKey(property.toString());
    }

    @Override
    public java.util.Iterator<java.beans.FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
      return null;
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
      return null;
    }
  }

  /** Runs one command line and returns what it prints ("= result" or "! error"), or null for a skipped line. */
  public String execute(String line) {
    String command = line.trim();
    if (command.isEmpty() || command.startsWith("//")) {
      return null;
    }
    int space = command.indexOf(' ');
    String verb = space < 0 ? command : command.substring(0, space);
    String rest = space < 0 ? "" : command.substring(space + 1).trim();
    try {
      return "= " + text(run(verb, rest));
    } catch (Throwable e) {
      return "! " + describe(e);
    }
  }

  private Object run(String verb, String rest) throws Exception {
    ELContext context = context();
    switch (verb) {
      case "get":
        return FACTORY.createValueExpression(context, rest, Object.class).getValue(context);
      case "set": {
        int equals = rest.indexOf("} =");
        if (equals < 0) {
          throw new IllegalArgumentException("set #{expression} = value");
        }
        String target = rest.substring(0, equals + 1).trim();
        String text = rest.substring(equals + 3).trim();
        Object value = text.startsWith("#{") ?
          FACTORY.createValueExpression(context, text, Object.class).getValue(context) : text;
        ValueExpression expression = FACTORY.createValueExpression(context, target, Object.class);
        expression.setValue(context, value);
        return expression.getValue(context);
      }
      case "invoke": {
        if (rest.endsWith(")}")) {
          // A call with its arguments: evaluated as a value expression, so static methods of imported
          // classes resolve too.
          return FACTORY.createValueExpression(context, rest, Object.class).getValue(context);
        }
        MethodExpression expression = FACTORY.createMethodExpression(context, rest, Object.class, new Class<?>[0]);
        return expression.invoke(context, new Object[0]);
      }
      case "action": {
        MethodExpression expression =
          FACTORY.createMethodExpression(context, rest, Object.class, new Class<?>[] { ActionEvent.class });
        return expression.invoke(context, new Object[] { new ActionEvent() });
      }
      case "change": {
        // change #{bean.listener} = value: a value-change listener, called as an input field calls it
        int equals = rest.indexOf("} =");
        if (equals < 0) {
          throw new IllegalArgumentException("change #{listener} = value");
        }
        String text = rest.substring(equals + 3).trim();
        Object value = text.startsWith("#{") ?
          FACTORY.createValueExpression(context, text, Object.class).getValue(context) : text;
        MethodExpression expression = FACTORY.createMethodExpression(context, rest.substring(0, equals + 1).trim(),
                                                                     Object.class, new Class<?>[] { ValueChangeEvent.class });
        return expression.invoke(context, new Object[] { new ValueChangeEvent(null, value) });
      }
      case "flow": {
        // a task flow starts: its pageFlow-scoped beans (all, or the one named) are made anew, after the
        // calling page has put the flow's parameters into pageFlowScope
        for (AppDescriptor.Entry entry : descriptor.beans) {
          // These pageFlow-scoped beans are made eagerly when the command runs, unlike the
          // container, which makes a pageFlow-scoped bean when an expression inside the flow first
          // refers to it.
          if ("pageFlow".equals(entry.attributes.get("scope")) && (rest.isEmpty() || rest.equals(entry.name))) {
            Object bean = create("bean", entry);
            if (bean != null) {
              MafElContext.getScope("pageFlowScope").put(entry.name, bean);
            }
          }
        }
        return rest;
      }
      case "feature":
        showFeature(rest);
        createDataControls(rest);
        return rest;
      case "page":
        PageDefinitions.open(rest);
        return rest;
      case "openurl":
        EventSourceFactory.getEventSource("OpenURL").fire(new Event(rest));
        if (!"OpenURL".equals(EventSourceFactory.OPEN_URL_EVENT_SOURCE_NAME)) {
          EventSourceFactory.getEventSource(EventSourceFactory.OPEN_URL_EVENT_SOURCE_NAME).fire(new Event(rest));
        }
        return rest;
      case "network":
        Host.setNetworkConnected("on".equals(rest));
        return rest;
      case "stop":
        stop();
        return "stopped";
      default:
        throw new IllegalArgumentException("unknown command " + verb +
                                           " (get, set, invoke, action, change, flow, feature, page, openurl, network, stop)");
    }
  }

  /** Stops the application as the container does: deactivate, then stop. */
  public synchronized void stop() throws Exception {
    if (stopped) {
      return;
    }
    stopped = true;
    if (featureListener != null) {
      featureListener.deactivate();
    }
    if (applicationListener != null) {
      applicationListener.deactivate();
      applicationListener.stop();
    }
  }

  private static String text(Object value) {
    if (value instanceof Object[]) {
      return java.util.Arrays.toString((Object[]) value);
    }
    return String.valueOf(value);
  }

  private static String describe(Throwable e) {
    while ((e instanceof ELException || e instanceof InvocationTargetException) && e.getCause() != null) {
      e = e.getCause();
    }
    return e.getClass().getName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
  }

  /** Runs every command of a reader, printing each result, until the end or "stop". */
  public void run(Reader commands, PrintStream out) throws IOException {
    BufferedReader reader = new BufferedReader(commands);
    String line;
    while (!stopped && (line = reader.readLine()) != null) {
      String result = execute(line);
      if (result != null) {
        out.println(result);
        out.flush();
      }
    }
  }

  /**
   * {@code Launcher [--descriptor file-or-resource] [--settings container.properties] [--script commands.txt]}:
   * starts the app, then runs the script's commands or those typed on standard input.
   */
  public static void main(String[] args) throws Exception {
    String descriptor = null;
    String settings = null;
    String script = null;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--descriptor") && i + 1 < args.length) {
        descriptor = args[++i];
      } else if (args[i].equals("--settings") && i + 1 < args.length) {
        settings = args[++i];
      } else if (args[i].equals("--script") && i + 1 < args.length) {
        script = args[++i];
      } else {
        System.err.println("usage: Launcher [--descriptor file-or-resource] [--settings file] [--script file]");
        System.exit(2);
      }
    }
    Launcher launcher = start(descriptor, settings);
    try (Reader in = script == null ? new InputStreamReader(System.in, StandardCharsets.UTF_8) :
                     new InputStreamReader(new FileInputStream(script), StandardCharsets.UTF_8)) {
      launcher.run(in, System.out);
    }
    launcher.stop();
  }
}
