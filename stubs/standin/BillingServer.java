// Stand-in for the billing server that takes purchases over HTTP in mode 100 (an outside billing service, not
// rebuilt). A loopback HTTP server: it prints the fields of each request and answers unpaid, with no <AKEY> line.
// The library's own address stays: the JVM is pointed at this server with -Dhttp.proxyHost=127.0.0.1 and
// -Dhttp.proxyPort=PORT. Run it with: java -cp target/classes standin.BillingServer PORT
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BillingServer implements HttpHandler
{
  // What every request is answered; only a test's own call sets another
  public static String answer = "<RESULT>NOTPAID</RESULT>\n";

  public static HttpServer start(int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new BillingServer());
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException
  {
    start(Integer.parseInt(args[0]));
    System.out.println("Billing server stand-in listening on 127.0.0.1:" + args[0]);
  }

  public void handle(HttpExchange exchange) throws IOException
  {
    System.out.println("Billing server received " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
    String query = exchange.getRequestURI().getRawQuery();
    String[] fields = (query == null) ? new String[0] : query.split("&");
    for (int i = 0; i < fields.length; i++)
      System.out.println("  " + fields[i]);
    byte[] body = answer.getBytes("UTF-8");
    exchange.sendResponseHeaders(200, body.length);
    OutputStream output = exchange.getResponseBody();
    output.write(body);
    output.close();
  }
}
