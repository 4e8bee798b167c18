// Stand-in for the application's update server, to try the loader on this machine.
// Run as: java stubs/UpdateServer.java DIR PORT KEYSTORE PASSWORD
// Listens for HTTPS on 127.0.0.1 only, with the key in the PKCS12 file KEYSTORE, and answers
// /server/app/download?file=NAME with the file NAME from DIR, sending its Content-Length;
// 404 for a file that isn't there or a name that leads out of DIR.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

  public static void main(String[] args) throws Exception {
    Path dir = Paths.get(args[0]).toRealPath();
    int port = Integer.parseInt(args[1]);
    char[] password = args[3].toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(args[2])) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/server/app/download", exchange -> serve(dir, exchange));
    server.start();
    System.out.println("Serving " + dir + " at https://127.0.0.1:" + port + "/server/app/download?file=NAME");
  }

  private static void serve(Path dir, HttpExchange exchange) throws IOException {
    String name = "";
    String query = exchange.getRequestURI().getRawQuery();
    for (String param : query == null ? new String[0] : query.split("&")) {
      if (param.startsWith("file=")) {
        name = URLDecoder.decode(param.substring(5), "UTF-8");
      }
    }
    Path file = dir.resolve(name).normalize();
    boolean found = !name.isEmpty() && file.startsWith(dir) && Files.isRegularFile(file)
        && exchange.getRequestURI().getPath().equals("/server/app/download");
    System.out.println((found ? "200 " : "404 ") + exchange.getRequestURI());
    if (found) {
      exchange.sendResponseHeaders(200, Files.size(file));
      try (OutputStream out = exchange.getResponseBody()) {
        Files.copy(file, out);
      }
    }
    else {
      exchange.sendResponseHeaders(404, -1);
    }
    exchange.close();
  }
}
