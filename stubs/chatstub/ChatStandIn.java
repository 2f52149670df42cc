// Stand-in for the chat service the language terminal's "OpenAI GPT" option talks to: it answers
// the chat-completions protocol on the loopback address by echoing the prompt back as the reply.
package chatstub;

import brinetro.OpenAI;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * A local chat-completions server whose reply is the last message's content.
 * Run: java -cp target/brinetro.jar chatstub.ChatStandIn PORT
 */
public class ChatStandIn {

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    System.out.println("Chat stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions");
  }

  /** Serves on the loopback address at the port (0: any free one); the server's stop(0) ends it. */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/v1/chat/completions", ChatStandIn::answer);
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange) throws IOException {
    int status = 200;
    String reply;
    try {
      // Only the body is read: no API key or Authorization header is checked, unlike the OpenAI
      // service, which refuses a request without a valid key.
      String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Map<?, ?> body = (Map<?, ?>) OpenAI.parseJson(request);
      List<?> messages = (List<?>) body.get("messages");
      String prompt = (String) ((Map<?, ?>) messages.get(messages.size() - 1)).get("content");
      // Unlike the OpenAI service, the reply carries no usage field.
      reply = "{\"id\":\"chatcmpl-standin\",\"object\":\"chat.completion\",\"created\":" + System.currentTimeMillis() / 1000
          + ",\"model\":" + OpenAI.quote(String.valueOf(body.get("model")))
          + ",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":" + OpenAI.quote(prompt)
          + "},\"finish_reason\":\"stop\"}]}";
    } catch (RuntimeException ex) {
      status = 400;
      reply = "{\"error\":{\"message\":" + OpenAI.quote("Bad request: " + ex) + ",\"type\":\"invalid_request_error\"}}";
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
