/*
 * Drives the loader's Main end to end against a loopback HTTPS server that serves an app
 * definition XML and a jar compiled during setup. A self-signed certificate is made once. Before
 * each test the server starts, the jar is built, and system properties point the loader at temp
 * files and at the server; tearDown stops the server and clears those properties. TestMain records
 * error reports, and throws ExitException on fatal ones so a run stops without ending the JVM.
 * Tests check per-file request counts, files in lib, recorded reports, and the property that the
 * launched app sets.
 */
package com.taltalix.ftr.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** Runs the loader against a loopback HTTPS update server that serves a jar made in the test. */
class MainTest {

  /**
   * The compiled testapp.App sets this property to its space-joined arguments, which shows that
   * the launch happened and with which arguments.
   */
  private static final String ARGS_PROPERTY = "testapp.args";

  @TempDir
  static Path keyDir;

  @TempDir
  Path tmp;

  /** A self-signed certificate for 127.0.0.1, used by the server and trusted by the loader. */
  private static SSLContext tls;

  private HttpsServer server;
  private final Map<String, byte[]> files = new HashMap<String, byte[]>();
  /**
   * The server's handler thread writes these counts while the test thread reads them, so the map
   * must be concurrent.
   */
  private final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
  private byte[] jar;
  private File definitionFile;
  private File libDir;

  @BeforeAll
  static void makeCertificate() throws Exception {
    File keyFile = keyDir.resolve("server.p12").toFile();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keystore", keyFile.getPath(), "-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=localhost",
        "-ext", "san=ip:127.0.0.1").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keyFile)) {
      keyStore.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, "changeit".toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The same keystore serves as the trust store, so the self-signed certificate is both
    // presented and trusted.
    trust.init(keyStore);
    tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    // HttpsURLConnection in this JVM then uses this context by default, so it accepts the test
    // server's certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
  }

  @BeforeEach
  void setUp() throws Exception {
    // Port 0 lets the OS pick a free port, which is read back below for the port property.
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/server/app/download", exchange -> {
      // Assumes the already decoded query is exactly file=NAME, with no other parameters.
      String name = exchange.getRequestURI().getQuery().substring("file=".length());
      requests.merge(name, 1, Integer::sum);
      byte[] body = files.get(name);
      // A length of -1 sends no body for a 404; for a 200 the exact length is declared before the
      // body is written.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();

    // Each test gets a fresh jar and a definition that names testapp.App with that jar's real size
    // and MD5; tests may replace it through serveDefinition.
    jar = buildAppJar();
    files.put("app.jar", jar);
    serveDefinition("testapp.App", "app.jar", jar.length, md5(jar));

    definitionFile = tmp.resolve("appVersion.xml").toFile();
    libDir = tmp.resolve("lib").toFile();
    System.setProperty("com.skyriver.app.definition", definitionFile.getPath());
    System.setProperty("com.skyriver.lib.dir", libDir.getPath());
    System.setProperty("com.skyriver.server.host", "127.0.0.1");
    System.setProperty("com.skyriver.server.port", String.valueOf(server.getAddress().getPort()));
    // Clears the launch marker so a value left by an earlier test cannot satisfy an assertion.
    System.clearProperty(ARGS_PROPERTY);
  }

  @AfterEach
  void tearDown() {
    server.stop(0);
    // This also clears the update-check switch, which one test sets.
    for (String name : new String[] { "app.definition", "lib.dir", "server.host", "server.port", "update.check" }) {
      System.clearProperty("com.skyriver." + name);
    }
  }

  @Test
  void updateCheckDownloadsAndSavesDefinition() throws Exception {
    new TestMain().run(new String[0]);

    assertEquals(1, requestCount("appVersion.xml"));
    assertArrayEquals(files.get("appVersion.xml"), Files.readAllBytes(definitionFile.toPath()));
  }

  @Test
  void jarIsDownloadedIntoLibDirOnlyWhenMissingOrOfWrongSize() throws Exception {
    new TestMain().run(new String[0]);
    assertArrayEquals(jar, Files.readAllBytes(new File(libDir, "app.jar").toPath()));

    // The second run still fetches the definition, but the jar in lib already has the right size,
    // so the jar is not requested again.
    new TestMain().run(new String[0]);
    assertEquals(2, requestCount("appVersion.xml"));
    assertEquals(1, requestCount("app.jar"));

    // A 1-byte file has the wrong size, so the next run must download the jar again and replace
    // it.
    Files.write(new File(libDir, "app.jar").toPath(), new byte[] { 1 });
    new TestMain().run(new String[0]);
    assertEquals(2, requestCount("app.jar"));
    assertArrayEquals(jar, Files.readAllBytes(new File(libDir, "app.jar").toPath()));
  }

  @Test
  void launchRunsMainClassFromJarWithArguments() throws Exception {
    new TestMain().run(new String[] { "hello", "world" });

    assertEquals("hello world", System.getProperty(ARGS_PROPERTY));
  }

  @Test
  void offlineStartUsesSavedDefinitionAndJar() throws Exception {
    new TestMain().run(new String[0]);
    // Drops the first run's counts so the emptiness check below sees only the offline run's
    // requests.
    requests.clear();

    System.setProperty("com.skyriver.update.check", "false");
    new TestMain().run(new String[] { "no", "check" });
    assertTrue(requests.isEmpty());
    assertEquals("no check", System.getProperty(ARGS_PROPERTY));

    // With the server gone and update checks on, the failed fetch is reported as non-fatal, and
    // the saved definition and jar still launch the app.
    server.stop(0);
    System.clearProperty("com.skyriver.update.check");
    TestMain main = new TestMain();
    main.run(new String[] { "server", "down" });
    assertEquals("[Failed to read updated app definition]", main.messages.toString());
    assertEquals("[false]", main.exits.toString());
    assertEquals("server down", System.getProperty(ARGS_PROPERTY));
  }

  @Test
  void checksumMismatchWithoutLocalJarExitsAndKeepsNoJar() throws Exception {
    // A well-formed 32-digit checksum that does not match the jar's MD5.
    serveDefinition("testapp.App", "app.jar", jar.length, "00112233445566778899aabbccddeeff");

    TestMain main = runExpectingExit();
    assertEquals("Failed to load app.jar", main.messages.get(0));
    // The bytes that failed the checksum must not be left in lib.
    assertFalse(new File(libDir, "app.jar").exists());
  }

  @Test
  void jarOutsideLibDirIsRefused() throws Exception {
    // A filename that climbs out of lib must be refused before any download, so its request count
    // stays 0.
    serveDefinition("testapp.App", "../x.jar", jar.length, md5(jar));

    TestMain main = runExpectingExit();
    assertEquals("Failed to load ../x.jar", main.messages.get(0));
    assertEquals(0, requestCount("../x.jar"));
  }

  @Test
  void missingMainClassExits() throws Exception {
    serveDefinition("testapp.Missing", "app.jar", jar.length, md5(jar));

    assertEquals("Could not find application's main method", runExpectingExit().messages.get(0));
  }

  @Test
  void noServerAndNoSavedDefinitionExits() throws Exception {
    // The temp directory is new for each test, so no saved definition exists and there is nothing
    // to start from.
    server.stop(0);

    assertEquals("Failed to read updated app definition", runExpectingExit().messages.get(0));
  }

  /**
   * Expects the run to end through ExitException with a fatal last report, and returns the
   * TestMain so callers can read the message.
   */
  private TestMain runExpectingExit() {
    TestMain main = new TestMain();
    assertThrows(ExitException.class, () -> main.run(new String[0]));
    assertEquals(Boolean.TRUE, main.exits.get(main.exits.size() - 1));
    return main;
  }

  private int requestCount(String name) {
    return requests.getOrDefault(name, 0);
  }

  /**
   * Replaces the served definition; size and checksum are written as given, so tests can serve
   * wrong values.
   */
  private void serveDefinition(String mainClass, String filename, long size, String checksum) {
    files.put("appVersion.xml", ("<app mainClass=\"" + mainClass + "\"><jar filename=\"" + filename
        + "\" size=\"" + size + "\" checksum=\"" + checksum + "\"/></app>").getBytes());
  }

  /** A jar holding testapp.App, whose main method records its arguments in a system property. */
  private byte[] buildAppJar() throws IOException {
    // Compiling without an output directory puts App.class beside the source, and the jar step
    // below reads it from there.
    Path src = Files.createDirectories(tmp.resolve("src/testapp")).resolve("App.java");
    Files.write(src, ("package testapp; public class App { public static void main(String[] args) {"
        + " System.setProperty(\"" + ARGS_PROPERTY + "\", String.join(\" \", args)); } }").getBytes());
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.toString()));

    File jarFile = tmp.resolve("app.jar").toFile();
    // Only the class entry is written, with no manifest; the main class to run is named in the
    // definition.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile))) {
      out.putNextEntry(new JarEntry("testapp/App.class"));
      out.write(Files.readAllBytes(src.resolveSibling("App.class")));
    }
    return Files.readAllBytes(jarFile.toPath());
  }

  private static String md5(byte[] bytes) throws Exception {
    // Gives the 16-byte digest as 32 lowercase hex digits, the form used in the checksum
    // attribute.
    return Utils.byteArrayToString(MessageDigest.getInstance("MD5").digest(bytes));
  }

  private static class ExitException extends RuntimeException {
  }

  /** Records what the loader reports instead of showing the dialog, and stops the run on exit. */
  private static class TestMain extends Main {
    /**
     * Each report's message and its exit flag sit at the same index in the two lists.
     */
    final List<String> messages = new ArrayList<String>();
    final List<Boolean> exits = new ArrayList<Boolean>();

    @Override
    protected void handleException(String message, Throwable t, boolean exit) {
      messages.add(message);
      exits.add(exit);
      // Throwing unwinds out of run at a fatal report, and tests catch it with assertThrows.
      if (exit) {
        throw new ExitException();
      }
    }
  }
}
