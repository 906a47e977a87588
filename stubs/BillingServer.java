import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * Stand-in for the billing server that PlayerClient talks to; the real service is not rebuilt.
 * It reads the content purchase request (b=contentpurchase|purchase|user|token|lang) and answers
 * in the '|'-separated format PlayerClient parses: unpaid (FAILURE|12) unless a test's own call
 * to setPaid makes it answer SUCCESS|purchase|data. It listens on 127.0.0.1 only.
 */
public final class BillingServer implements HttpHandler {
    static final int NOT_PAID = 12;
    static final int BAD_REQUEST = 20;
    private static volatile String paidData;

    // Only for a test: the next answers are paid and carry this data; null makes them unpaid.
    public static void setPaid(String data) {
        paidData = data;
    }

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new BillingServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String request = query == null ? "" : URLDecoder.decode(query, "UTF-8");
            String[] fields = request.startsWith("b=") ? request.substring(2).split("\\|", -1) : new String[0];
            String reply;
            if (fields.length < 5 || !fields[0].equals("contentpurchase")) {
                reply = "FAILURE|" + BAD_REQUEST;
            } else if (paidData != null) {
                reply = "SUCCESS|" + fields[1] + "|" + paidData;
            } else {
                reply = "FAILURE|" + NOT_PAID;
            }
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8087);
        System.out.println("billing stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : "8087"));
    }
}
