/*
 * Stand-in for two services of the node, which a metrics server only reads:
 * - the instance controller on localhost:8321, answering PUT /ping, /supportedProducts and
 *   /getPolicy with JSON. /getPolicy hands out a form-POST policy for the bucket aws157-logs-prod
 *   under a key prefix of this instance, signed (base64 HMAC-SHA1) with the S3 stand-in's secret,
 *   so that the S3 stand-in takes the upload;
 * - the instance-metadata service on 127.0.0.1:8169, answering GET
 *   /latest/meta-data/instance-id.
 * Arguments: instanceId accessKey secretKey [product...]; the products are the list that
 * /supportedProducts answers. It runs until its process is stopped (stubs/stop.sh).
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HostStandIn {
  static final String policyBucket = "aws157-logs-prod";

  public static void main(String[] args) throws Exception {
    String instanceId = args[0];
    String accessKey = args[1];
    String secretKey = args[2];
    String products = Arrays.stream(args).skip(3)
        .map(p -> "\"" + p + "\"").collect(Collectors.joining(","));
    String keyPrefix = "node-uploads/" + instanceId + "/";

    HttpServer controller = HttpServer.create(new InetSocketAddress("localhost", 8321), 0);
    controller.createContext("/ping", ex ->
        answer(ex, "PUT", "{\"id\":1,\"localStartupState\":\"completed\"}"));
    controller.createContext("/supportedProducts", ex ->
        answer(ex, "PUT", "{\"supportedProducts\":[" + products + "]}"));
    controller.createContext("/getPolicy", ex -> {
      String policy = Base64.getEncoder().encodeToString(String.format(
          "{\"expiration\":\"%s\",\"conditions\":[{\"bucket\":\"%s\"},"
              + "[\"starts-with\",\"$key\",\"%s\"],[\"starts-with\",\"$Content-MD5\",\"\"]]}",
          Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS),
          policyBucket, keyPrefix).getBytes(StandardCharsets.UTF_8));
      answer(ex, "PUT", String.format("{\"bucket\":\"%s\",\"keyPrefix\":\"%s\",\"accessKey\":\"%s\","
          + "\"policy\":\"%s\",\"signature\":\"%s\"}",
          policyBucket, keyPrefix, accessKey, policy, sign(policy, secretKey)));
    });
    controller.start();

    HttpServer metadata = HttpServer.create(new InetSocketAddress("127.0.0.1", 8169), 0);
    metadata.createContext("/latest/meta-data/instance-id", ex -> answer(ex, "GET", instanceId));
    metadata.start();
    System.out.println("stand-in up: instance controller at localhost:8321, "
        + "instance metadata at http://127.0.0.1:8169 for " + instanceId);
  }

  static String sign(String policy, String secretKey) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static void answer(HttpExchange ex, String method, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    int status = ex.getRequestMethod().equals(method) ? 200 : 405;
    ex.sendResponseHeaders(status, status == 200 ? bytes.length : -1);
    if (status == 200) {
      try (OutputStream out = ex.getResponseBody()) {
        out.write(bytes);
      }
    }
    ex.close();
  }
}
