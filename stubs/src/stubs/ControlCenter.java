/*
 * Stand-in control center (registry) for trying the client on this machine; not the real server.
 * It binds a ZeroMQ REP socket on 127.0.0.1 at ZmqReqType.SERVICE_FIND.port and answers the
 * service-finding request (header block, blank line, RouterRequests JSON) from a registry file
 * that it reads again for every request. Reply frames: status code, message, JSON body.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ly.spat.dsf.utils.ZmqReqType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class ControlCenter implements AutoCloseable {

    private final Path registry;

    private final ZContext context = new ZContext();

    private final Thread thread;

    private volatile boolean running = true;

    public ControlCenter(Path registry) {
        this.registry = registry;
        ZMQ.Socket socket = context.createSocket(SocketType.REP);
        socket.setReceiveTimeOut(200);
        socket.bind("tcp://127.0.0.1:" + ZmqReqType.SERVICE_FIND.port);
        thread = new Thread(() -> serve(socket), "control-center");
        thread.start();
    }

    /**
     * Arguments: the registry file (default stubs/registry.json), then the ports to start the
     * stand-in service on.
     */
    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/registry.json");
        new ControlCenter(file);
        System.out.println("control center on 127.0.0.1:" + ZmqReqType.SERVICE_FIND.port + ", registry " + file);
        EchoService.main(args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
    }

    private void serve(ZMQ.Socket socket) {
        while (running) {
            String request = socket.recvStr();
            if (request == null) {
                continue;
            }
            String body;
            try {
                body = answer(request.substring(request.indexOf("\r\n\r\n") + 4)).toString();
            } catch (Exception e) {
                socket.sendMore("500");
                socket.sendMore(String.valueOf(e));
                socket.send("{}");
                continue;
            }
            socket.sendMore("200");
            socket.sendMore("OK");
            socket.send(body);
        }
        context.destroySocket(socket);
    }

    private JsonObject answer(String requestJson) throws IOException {
        JsonArray groups = JsonParser.parseString(new String(Files.readAllBytes(registry), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("Groups");
        JsonArray answers = new JsonArray();
        for (JsonElement wanted : JsonParser.parseString(requestJson).getAsJsonObject().getAsJsonArray("ServiceGroups")) {
            String name = wanted.getAsJsonObject().get("Name").getAsString();
            String version = wanted.getAsJsonObject().get("Version").getAsString();
            JsonObject group = find(groups, name, version);
            JsonObject answer = new JsonObject();
            if (group == null) {
                answer.addProperty("Code", 404);
                answer.addProperty("Message", "service group '" + name + "' version '" + version + "' not found");
            } else {
                answer.addProperty("Code", 200);
                answer.addProperty("Message", "OK");
                answer.add("Platform", group.get("Platform"));
                JsonArray results = new JsonArray();
                for (JsonElement service : wanted.getAsJsonObject().getAsJsonArray("Services")) {
                    results.add(result(group, service.getAsJsonObject()));
                }
                answer.add("Result", results);
            }
            answers.add(answer);
        }
        JsonObject response = new JsonObject();
        response.addProperty("Message", "OK");
        response.add("ServiceGroups", answers);
        return response;
    }

    private JsonObject result(JsonObject group, JsonObject wanted) {
        String name = wanted.get("Name").getAsString();
        JsonObject service = find(group.getAsJsonArray("Services"), name, null);
        JsonObject result = new JsonObject();
        if (service == null) {
            result.addProperty("Code", 404);
            result.addProperty("Message", "service '" + name + "' not found in '" + group.get("Name").getAsString() + "'");
            return result;
        }
        JsonArray names = wanted.getAsJsonArray("Apis");
        JsonArray apis = new JsonArray();
        for (JsonElement api : service.getAsJsonArray("Apis")) {
            if (names.size() == 0 || find(names, api.getAsJsonObject().get("Name").getAsString())) {
                apis.add(api);
            }
        }
        result.addProperty("Code", 200);
        result.addProperty("Message", "OK");
        result.add("Uri", group.get("Uri"));
        result.add("Endpoints", group.get("Endpoints"));
        result.add("Tags", group.get("Tags"));
        result.add("Apis", apis);
        return result;
    }

    private static JsonObject find(JsonArray items, String name, String version) {
        for (JsonElement item : items) {
            JsonObject object = item.getAsJsonObject();
            if (object.get("Name").getAsString().equalsIgnoreCase(name)
                    && (version == null || object.get("Version").getAsString().equals(version))) {
                return object;
            }
        }
        return null;
    }

    private static boolean find(JsonArray names, String name) {
        for (JsonElement item : names) {
            if (item.getAsString().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        thread.join();
        context.close();
    }
}
