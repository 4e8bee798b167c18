/*
 * Launcher that makes sure an application definition and its jars are present locally, downloading
 * them over HTTPS when they are missing or stale or when update checks are on, then starts the
 * defined main class in a new class loader. The constructor reads settings from system properties.
 * run then loads the local or downloaded definition, fetches each jar, saves a freshly downloaded
 * definition, hides the splash and invokes main. Failures go through handleException, which shows
 * a dialog and may end the JVM, so a fatal step stops the process before later steps run.
 */
package com.taltalix.ftr.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class Main {
  
  public static void main(String[] args) throws Exception {
    new Main().run(args);
  }
  
  private static final String APP_DEFN_FILENAME = "appVersion.xml";
  
  /**
   * When false and a local definition exists, the server is not asked for the definition.
   */
  private boolean checkForUpdates = true;
  private String host = "updates.example";
  private int port = 443;
  /**
   * Path prefix placed before /download; stored without a trailing slash.
   */
  private String urlContext = "/server/app";
  private File appDefinitionFile = new File(APP_DEFN_FILENAME);
  private File libDir = new File("lib");
  private boolean debug = false;
  
  private Splash splash;
  private JarLoader jarLoader;
  /**
   * Filled by ensureJars in definition order and used as the class path in startApp.
   */
  private List<URL> jarUrls;
  
  public Main() {
    initializeProperties();
    
    splash = Splash.instance();
    
    jarLoader = new JarLoader();
    jarLoader.setProgressUpdater(splash);
    
    jarUrls = new ArrayList<URL>();
  }
  
  protected void initializeProperties() {
    // Each property overrides its default only when it holds non-blank text; an unparsable port is
    // ignored and 443 is kept.
    String value = System.getProperty("com.skyriver.app.definition", "").trim();
    if (!value.isEmpty()) {
      appDefinitionFile = new File(value);
    }
    
    value = System.getProperty("com.skyriver.update.check", "").trim();
    if (!value.isEmpty()) {
      // Boolean.valueOf is true only for "true", ignoring case, so any other text turns checks
      // off.
      checkForUpdates = Boolean.valueOf(value).booleanValue();
    }
    
    value = System.getProperty("com.skyriver.server.host", "").trim();
    if (!value.isEmpty()) {
      host = value;
    }
    
    value = System.getProperty("com.skyriver.server.port", "").trim();
    if (!value.isEmpty()) {
      try { port = Integer.parseInt(value); } catch (NumberFormatException ignore) { }
    }
    
    value = System.getProperty("com.skyriver.server.url", "").trim();
    if (!value.isEmpty()) {
      // E.g. "/srv/app/" becomes "/srv/app", so buildDownloadUrl doesn't produce a double slash.
      urlContext = value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }
    
    value = System.getProperty("com.skyriver.lib.dir", "").trim();
    if (!value.isEmpty()) {
      libDir = new File(value);
    }
    
    value = System.getProperty("com.skyriver.debug", "").trim();
    if (!value.isEmpty()) {
      debug = Boolean.valueOf(value);
    }
  }
  
  public void run(String[] args) throws Exception {
    
    System.out.println("User running process: " + System.getProperty("user.name"));
    
    ensureLibDirExists();
    
    AppDefinitionLoader appDefinitionLoader = new AppDefinitionLoader();
    boolean localDefinitionExists = appDefinitionFile.exists();
    boolean updateAppDefinition = false;
    
    if (debug) {
      System.out.println("definition file = " + appDefinitionFile.getAbsolutePath() +
          ", exists = " + localDefinitionExists);
    }
    
    AppDefinition appDefinition = null;
    
    // If we have a local definition and checking for updates is currently disabled,
    // just load the local definition
    if (localDefinitionExists && !checkForUpdates) {
      if (debug) {
        System.out.println("skipping check for updates");
      }
      try (InputStream in = new FileInputStream(appDefinitionFile)) {
        appDefinition = appDefinitionLoader.load(in);
      }
      catch (Throwable t) {
        // Unable to load local definition, may succeed if download updated definition
        handleException("Failed to read local app definition; will download updated definition", t, false);
      }
    }

    // Reached when update checks are on, no local file exists, or the local file failed to parse.
    if (appDefinition == null) {
      // Display the splash screen
      ensureSplash();
      
      splash.setText("Checking for updates...");
      
      // Load the application definition file
      URL url = buildDownloadUrl(appDefinitionFile.getName());

      if (debug) {
        System.out.println("downloading definition from " + url);
      }

      try (InputStream in = url.openStream()) {
        appDefinition = appDefinitionLoader.load(in);
        updateAppDefinition = true; // always update local definition if download succeeds
      }
      catch (Throwable t) {
        // Exits only when there is no local copy to fall back to.
        handleException("Failed to read updated app definition", t, !localDefinitionExists);
        if (localDefinitionExists) {
          try (InputStream in = new FileInputStream(appDefinitionFile)) {
            appDefinition = appDefinitionLoader.load(in);
          }
          catch (Throwable t2) {
            // The two-argument overload exits, so an unreadable fallback ends the launch.
            handleException("Failed to download updated definition; using local definition instead", t2);
          }
        }
      }
    }
    
    // For each jar in the application definition, download it if necessary.
    // Add each jar to the collection of jar URLs for the classloader.
    ensureJars(appDefinition);
    
    // If required, update the local application definition
    if (updateAppDefinition) {
      if (debug) {
        System.out.println("updating local definition");
      }
      try {
        // Runs after ensureJars, so a jar failure that exits leaves the previous local definition
        // in place; the saved bytes are exactly those downloaded and parsed.
        OutputStream out = new FileOutputStream(appDefinitionFile);
        appDefinitionLoader.write(out);
        out.flush();
        out.close();
      }
      catch (Throwable t) {
        handleException("Failed to update local definition", t, false);
      }
    }

    // Dismiss the splash screen
    splash.setVisible(false);

    // Execute the application's main method
    startApp(appDefinition, args);
  }
  
  protected URL buildDownloadUrl(String filename) {
    URL url = null;
    try {
      // With the defaults and appVersion.xml, the request path is
      // /server/app/download?file=appVersion.xml on port 443; a malformed URL yields null.
      url = new URL("https", host, port, urlContext + "/download?file=" + filename);
    }
    catch (MalformedURLException ignore) { }
    return url;
  }
  
  protected void ensureSplash() {
    // Keeps startup from packing and centring again a splash that is already on screen.
    if (splash.isShowing()) {
      return;
    }
    
    try {
      // invokeAndWait builds and shows the window on the event thread and waits, so the splash is
      // on screen before any download begins.
      SwingUtilities.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          splash.startup();
        }
      }) ;
    }
    catch (Exception ignore) { }
  }
  
  protected void ensureLibDirExists() {
    if (!libDir.exists()) {
      libDir.mkdirs();
    }
  }
  
  protected void ensureJars(AppDefinition appDefinition) {
    List<JarResource> jarResources = appDefinition.getJarResources();
    for (JarResource jarResource : jarResources) {
      URL jarUrl = ensureJar(jarResource);
      // null means the jar was refused or its URL couldn't be formed; it is left off the class
      // path.
      if (jarUrl != null) {
        jarUrls.add(jarUrl);
      }
    }
  }
  
  protected URL ensureJar(JarResource jarResource) {
    if (debug) {
      System.out.println("ensuring jar " + jarResource);
    }
    File localJar = new File(libDir, jarResource.getFilename());
    // The filename comes from the downloaded definition; a path that leaves libDir, such as
    // ../other.jar, is refused and the launch exits.
    if (!isWithinDir(libDir, localJar)) {
      handleException("Failed to load " + jarResource.getName(),
          new IOException("Jar location is outside of " + libDir + ": " + jarResource.getFilename()));
      return null;
    }
    // Only existence and size are checked locally; the checksum is verified only after a download.
    if (!localJar.exists() || localJar.length() != jarResource.getSize()) {
      // We're here if:
      //   a) local resource doesn't exist
      //   b) local resource size is incorrect
      ensureSplash();
      
      URL jarUrl = buildDownloadUrl(jarResource.getFilename());
      
      if (debug) {
        System.out.println("downloading jar from " + jarUrl);
      }
      
      try {
        jarLoader.loadJar(jarResource, jarUrl, localJar);
      }
      catch (Throwable t) {
        // exit if local resource does not exist; otherwise, keep using the local one
        boolean exit = !localJar.exists();
        
        StringBuilder buf = new StringBuilder().append("Failed to load " + jarResource.getName());
        if (!exit) {
          buf.append("; using local resource instead");
        }
        handleException(buf.toString(), t, exit);
      }
    }
    
    URL localUrl = null;
    try {
      // Also returned after a failed download when an older local copy exists.
      localUrl = localJar.toURL();
    }
    catch (MalformedURLException ignore) { }
    return localUrl;
  }
  
  /**
   * Canonical paths resolve .. and links, and the added trailing separator stops a sibling such as
   * lib2 from matching the prefix lib. Any IOException counts as outside.
   */
  private static boolean isWithinDir(File dir, File file) {
    try {
      String base = dir.getCanonicalPath();
      if (!base.endsWith(File.separator)) {
        base = base + File.separator;
      }
      return file.getCanonicalPath().startsWith(base);
    }
    catch (IOException e) {
      return false;
    }
  }
  
  protected void startApp(AppDefinition appDefinition, String[] args) throws Exception {
    ClassLoader classLoader = null;
    
    if (debug) {
      System.out.println("creating classloader from " + jarUrls);
    }
    
    try {
      // The parent is the launcher's own loader, so classes it can see are found before those in
      // the downloaded jars.
      classLoader = URLClassLoader.newInstance(jarUrls.toArray(new URL[jarUrls.size()]),
          getClass().getClassLoader());
    }
    catch (Throwable t) {
      handleException("Could not create classloader", t);
    }
    if (classLoader == null) {
      return;
    }
    
    // Set so application code that uses the context loader sees the downloaded jars.
    Thread.currentThread().setContextClassLoader(classLoader);
    
    Method mainMethod = null;
    try {
      if (debug) {
        System.out.println("running " + appDefinition.getMainClass());
      }
      
      Class mainClass = Class.forName(appDefinition.getMainClass(), true, classLoader);
      // Looks up a public main taking String[], using the runtime type of args.
      mainMethod = mainClass.getMethod("main", args.getClass());
    }
    catch (Throwable t) {
      handleException("Could not find application's main method", t);
    }
    if (mainMethod == null) {
      return;
    }
    
    // args is wrapped so reflection passes it as the single String[] argument rather than
    // spreading it as varargs.
    mainMethod.invoke(null, new Object[] {args});
  }
  
  /**
   * Fatal by default.
   */
  protected void handleException(String message, Throwable t) {
    handleException(message, t, true);
  }
  
  protected void handleException(String message, Throwable t, boolean exit) {
    // The dialog is owned by the splash window and blocks until closed; the JVM exits afterwards
    // if asked to.
    new ExceptionPresenter(message, t).show(splash);
    if (exit) {
      System.exit(1);
    }
  }
}
