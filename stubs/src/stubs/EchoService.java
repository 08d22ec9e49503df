/*
 * Stand-in service for trying the client on this machine: an HTTP server on 127.0.0.1 at each
 * port it is given, answering every request with 200 application/json describing what it
 * received: its own port, the path, the APIName header, the query values and the JSON body.
 */
package stubs;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class EchoService {

    public static void main(String[] args) throws IOException {
        for (String port : args) {
            start(Integer.parseInt(port));
            System.out.println("service on 127.0.0.1:" + port);
        }
    }

    public static MockWebServer start(int port) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                JsonObject reply = new JsonObject();
                reply.addProperty("port", port);
                reply.addProperty("path", url.encodedPath());
                reply.addProperty("apiName", request.getHeader("APIName"));
                JsonObject query = new JsonObject();
                for (String name : url.queryParameterNames()) {
                    query.addProperty(name, url.queryParameter(name));
                }
                reply.add("query", query);
                String body = request.getBody().readUtf8();
                reply.add("body", body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body));
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }
}
