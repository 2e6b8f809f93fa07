package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the lock library's web service, on 127.0.0.1 at a free port. It makes a
 * confirmation code per email (and prints it, as the real service would mail it), registers a
 * device when email and code match, answers the last-activity call, serves site logos and plans
 * from the files it is given (logo/&lt;site id&gt; and plan/&lt;plan id&gt; under its folder) and
 * stores the opening reports it is sent.
 */
public final class WebService {
    private final HttpServer server;
    private final File files;
    private final Consumer<String> out;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private volatile boolean acceptingReports = true;

    /**
     * Starts serving, and points the library at it through the booking.server setting.
     */
    public WebService(File files, Consumer<String> out) throws IOException {
        this.files = files;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("booking.server", getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public String getCode(String email) {
        return codes.get(email);
    }

    public List<JSONObject> getReports() {
        return new ArrayList<>(reports);
    }

    /**
     * While false, report uploads are answered 503, as when the service is down.
     */
    public void setAcceptingReports(boolean accepting) {
        acceptingReports = accepting;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getQuery();
        String body = read(exchange.getRequestBody());
        int status = 200;
        String answer;
        try {
            if (path.equals("service/ws/user") && "app_id=2".equals(query)) {
                answer = requestCode(new JSONObject(body));
            } else if (path.equals("service/ws/device")) {
                answer = register(new JSONObject(body));
            } else if (path.startsWith("service/ws/user/lastActivity/")) {
                answer = result("OK");
            } else if (path.startsWith("service/ws/site/logo/")) {
                File logo = new File(files, "logo/" + path.substring("service/ws/site/logo/".length()));
                answer = logo.isFile() ? new JSONObject().put("img", "data:image/png;base64,"
                        + Base64.getEncoder().encodeToString(Files.readAllBytes(logo.toPath()))).toString() : null;
            } else if (path.startsWith("plan/")) {
                File plan = new File(files, path);
                answer = plan.isFile() ? new JSONObject().put("Plan", hex(Files.readAllBytes(plan.toPath()))).toString() : null;
            } else if (path.equals("openings")) {
                answer = storeReports(body, "multiple=true".equals(query));
                status = answer == null ? 503 : 201;
            } else {
                answer = null;
            }
        } catch (JSONException e) {
            answer = "{\"result\":\"RESULT_ERROR\"}";
            status = 400;
        }
        if (answer == null) {
            status = status == 503 ? 503 : 404;
            answer = "{}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * An address without @ is refused.
     */
    private String requestCode(JSONObject user) throws JSONException {
        String email = user.getString("email");
        if (!email.contains("@")) {
            return result("RESULT_ERROR");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(email, code);
        out.accept("[web service] confirmation code for " + email + ": " + code);
        return result("OK");
    }

    private String register(JSONObject device) throws JSONException {
        JSONObject user = device.getJSONObject("fkUser");
        String email = user.getString("email");
        boolean match = user.getString("confirmationCode").equals(codes.get(email));
        out.accept("[web service] device registration for " + email + (match ? " accepted" : " refused: wrong code"));
        return result(match ? "OK" : "RESULT_ERROR");
    }

    private String storeReports(String body, boolean multiple) throws JSONException {
        if (!acceptingReports) {
            out.accept("[web service] report upload refused (service down)");
            return null;
        }
        JSONArray received = multiple ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
        for (int i = 0; i < received.length(); i++) {
            reports.add(received.getJSONObject(i));
            out.accept("[web service] opening report " + received.getJSONObject(i));
        }
        return "{}";
    }

    private static String result(String value) throws JSONException {
        return new JSONObject().put("result", value).toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
