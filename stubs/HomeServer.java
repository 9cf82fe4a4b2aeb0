// Stand-in for the family's home server (家庭服务): serves /releases/<name>.apk and
// /content/files/<name> from a folder on 127.0.0.1, 404 when there is no such file, 401 when a token
// is set and the request's "Authorization: Bearer <token>" is not it.
// Run: java stubs/HomeServer.java <folder> <port> [token]
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class HomeServer {
  public static HttpServer start(File folder, int port, String token) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      File file = new File(folder, path);
      int status = token != null && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 401
          : exchange.getRequestMethod().equals("GET") && path.matches("/releases/[^/]+\\.apk|/content/files/[^/]+")
              && file.isFile() ? 200 : 404;
      exchange.sendResponseHeaders(status, status == 200 ? file.length() : -1);
      if (status == 200) Files.copy(file.toPath(), exchange.getResponseBody());
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
    System.out.println("家庭服务: http://127.0.0.1:" + server.getAddress().getPort());
  }
}
