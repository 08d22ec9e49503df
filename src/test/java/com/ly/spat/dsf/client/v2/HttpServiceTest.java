/*
 * Tests HttpService as found through DSFProxy, with MockWebServer instances as the service
 * endpoints and a ControlCenter serving the registry file in dir. Each test registers a group
 * under a new name through discover, so a fresh DSFProxy never reuses an earlier group, and its
 * servers are closed afterwards. Cases cover round-robin sync calls and their headers, DOTNET
 * paths, exclusion of refused and 307 endpoints, retries on other status codes, tag-selected group
 * calls, async calls and their pool threads, and isReachable.
 */
package com.ly.spat.dsf.client.v2;

import com.ly.spat.dsf.entity.Endpoint;
import com.ly.spat.dsf.exception.DSFCallException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ControlCenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpServiceTest {

    @TempDir
    static Path dir;

    static ControlCenter center;

    /**
     * Static so numbering continues across the new instance JUnit makes for each test:
     * call1.group, call2.group and so on.
     */
    static int groups;

    /**
     * Per instance, so closeServers shuts only the current test's servers.
     */
    final List<MockWebServer> servers = new ArrayList<>();

    static class Item {
        String name;
    }

    @BeforeAll
    static void start() throws IOException {
        center = new ControlCenter(Registry.write(dir));
    }

    @AfterAll
    static void stop() throws InterruptedException {
        center.close();
    }

    @AfterEach
    void closeServers() throws IOException {
        for (MockWebServer server : servers) {
            server.close();
        }
    }

    /**
     * Queues the replies before start, then records the server for closing after the test.
     */
    MockWebServer server(MockResponse... responses) throws IOException {
        MockWebServer server = new MockWebServer();
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        server.start();
        servers.add(server);
        return server;
    }

    /**
     * Started then shut down, so its port has no listener and connections to it are refused.
     */
    MockWebServer dead() throws IOException {
        MockWebServer server = server();
        server.shutdown();
        return server;
    }

    static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Registers a new group "qa.callN.group" whose service "svc" offers echo and other on the given
     * servers, and finds it through DSFProxy.
     */
    HttpService discover(String platform, String uri, String[] tags, MockWebServer... on) throws IOException {
        String name = "call" + ++groups + ".group";
        String[] endpoints = new String[on.length];
        for (int i = 0; i < on.length; i++) {
            endpoints[i] = "http://127.0.0.1:" + on[i].getPort();
        }
        // Registered as qa.callN.group but looked up as callN.group below.
        Registry.write(dir, Registry.group("qa." + name, platform, uri, endpoints, tags,
                Registry.service("svc", "echo", "other")));
        // A new DSFProxy each time, so no cached lookup is reused.
        return DSFProxy.newInstance().getService(name, "svc", "1.0");
    }

    @Test
    void syncCallsGoRoundRobinWithHeadersAndDecodeByContentType() throws Exception {
        // One text reply queued on both servers; only the server that gets the third call uses it.
        MockResponse text = new MockResponse().setHeader("Content-Type", "text/plain").setBody("plain {text}");
        MockWebServer a = server(json("{\"name\":\"a\"}"), text);
        MockWebServer b = server(json("{\"name\":\"b\"}"), text);
        HttpService service = discover("JAVA", "u", null, a, b);
        // The extra header travels on later calls and is checked on the recorded request.
        service.addHeader("X-Trace", "t1");

        // "Echo" still matches the registered echo, while the path and APIName keep the caller's
        // spelling; the map becomes the query q=1.
        Item first = service.action("Echo", Item.class, Collections.singletonMap("q", 1));
        Item second = service.action("echo", Item.class, Collections.singletonMap("q", 2));
        String third = service.action("echo", String.class, null);

        // Round robin sends the first two calls to different servers; the ordered concatenation
        // keeps the check independent of which server starts.
        assertEquals("ab", first.name.compareTo(second.name) < 0 ? first.name + second.name : second.name + first.name);
        assertEquals("plain {text}", third);
        RecordedRequest request = ("a".equals(first.name) ? a : b).takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/svc/Echo?q=1", request.getPath());
        assertEquals("Echo", request.getHeader("APIName"));
        // plevel, cname and cip are sent with each call alongside the custom header.
        assertEquals("5", request.getHeader("plevel"));
        assertEquals("dsf-client-test", request.getHeader("cname"));
        assertEquals("t1", request.getHeader("X-Trace"));
        assertTrue(request.getHeader("cip").matches("[0-9.]+"));
        // An action the service does not offer fails before sending, as the total of 3 below
        // shows.
        assertThrows(IllegalStateException.class, () -> service.action("missing", String.class, null));
        assertEquals(3, a.getRequestCount() + b.getRequestCount());
    }

    @Test
    void dotnetServicesAreCalledAtTheirUriOrTheGroupPath() throws Exception {
        MockWebServer server = server(json("1"), json("2"));

        // With a Uri a DOTNET call goes to exactly that path, /api/orders.
        assertEquals(1, (int) discover("DOTNET", "api/orders", null, server).action("echo", Integer.class, null));
        // Without a Uri the path is the group name with dots turned into slashes plus the service,
        // e.g. qa.call5.group gives /qa/call5/group/svc.
        assertEquals(2, (int) discover("DOTNET", null, null, server).action("echo", Integer.class, null));

        assertEquals("/api/orders", server.takeRequest().getPath());
        // groups already holds the second discover's number at this point.
        assertEquals("/qa/call" + groups + "/group/svc", server.takeRequest().getPath());
    }

    @Test
    void refusedAnd307EndpointsAreExcludedAndTheNextOneTried() throws Exception {
        // Three replies each, since the round robin may start on either live server.
        MockWebServer a = server(json("\"a\""), json("\"a\""), json("\"a\""));
        MockWebServer gone = dead();
        MockWebServer b = server(json("\"b\""), json("\"b\""), json("\"b\""));
        // Calls that land on gone are refused and carried on to a live server.
        HttpService service = discover("JAVA", "u", null, a, gone, b);
        for (int i = 0; i < 3; i++) {
            service.action("echo", String.class, null);
        }
        // All three calls succeeded on a or b; none were lost on the refused endpoint.
        assertEquals(3, a.getRequestCount() + b.getRequestCount());
        Endpoint refused = new Endpoint("127.0.0.1", gone.getPort());
        // Exclusions are keyed by gsName + "_" + version and hold Endpoint values, matched by host
        // and port.
        assertTrue(service.getExclude_endpoints().get(service.getGsName() + "_1.0").contains(refused));

        // A 307 also excludes the endpoint, and the call moves on to the next one.
        MockWebServer moved = server(new MockResponse().setResponseCode(307), new MockResponse().setResponseCode(307));
        MockWebServer ok = server(json("\"ok\""), json("\"ok\""));
        HttpService redirected = discover("JAVA", "u", null, moved, ok);
        assertEquals("ok", redirected.action("echo", String.class, null));
        assertEquals("ok", redirected.action("echo", String.class, null));
        // At least one, since whether moved is tried depends on where the round robin starts; ok
        // answers both calls.
        assertTrue(moved.getRequestCount() >= 1);
        assertEquals(2, ok.getRequestCount());

        HttpService down = discover("JAVA", "u", null, dead(), dead());
        // With every endpoint refused the call ends in DSFCallException.
        assertThrows(DSFCallException.class, () -> down.action("echo", String.class, null));
        MockWebServer away = server();
        MockWebServer further = server();
        for (MockWebServer server : new MockWebServer[] {away, further}) {
            ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse().setResponseCode(307));
        }
        HttpService redirecting = discover("JAVA", "u", null, away, further);
        assertThrows(DSFCallException.class, () -> redirecting.action("echo", String.class, null));
        // Each endpoint is tried once and excluded, then the call fails: exactly 2 requests.
        assertEquals(2, away.getRequestCount() + further.getRequestCount());
    }

    @Test
    void otherCodesAreRetriedThenThrowTheCodeAndBody() throws Exception {
        MockResponse failure = new MockResponse().setResponseCode(503).setBody("busy");
        MockWebServer server = server(failure, failure, failure);
        HttpService service = discover("JAVA", "u", null, server);

        DSFCallException error = assertThrows(DSFCallException.class,
                () -> service.action("echo", String.class, null, null, 2));

        assertTrue(error.getMessage().contains("503") && error.getMessage().contains("busy"), error.getMessage());
        assertEquals(3, server.getRequestCount());

        // The first request is never answered; under the 1 second limit it times out and the retry
        // gets "late".
        MockWebServer slow = server(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE), json("\"late\""));
        HttpService timedOut = discover("JAVA", "u", null, slow);
        assertEquals("late", timedOut.action("echo", String.class, null, null, 1, 1, TimeUnit.SECONDS));
    }

    @Test
    void groupCallsUseOnlyTheTaggedEndpoints() throws Exception {
        // blue has no queued replies; its final count of 0 shows it is never called.
        MockWebServer blue = server();
        MockWebServer green = server(json("\"g\""), json("\"g\""));
        // Group tags pair with endpoints by position here, so green names the second server.
        HttpService service = discover("JAVA", "u", new String[] {"blue", "green"}, blue, green);

        assertEquals("g", service.groupAction("echo", String.class, null, "green"));
        assertEquals("g", service.groupAction("other", String.class, null, "green"));
        // An unknown tag throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> service.groupAction("echo", String.class, null, "red"));

        assertEquals(0, blue.getRequestCount());
        assertEquals(2, green.getRequestCount());
    }

    @Test
    void groupsCollectTheTaggedEndpointsOfEveryApi() throws Exception {
        MockWebServer main = server(json("\"m\""));
        MockWebServer blue = server(json("\"b\""));
        MockWebServer green = server(json("\"g\""));
        // Registry.service gives JSON whose Apis each carry Tags and AdditionalEndpoints arrays,
        // edited here before writing.
        JsonObject service = Registry.service("svc", "echo", "other", "third");
        JsonObject[] apis = new JsonObject[3];
        for (int i = 0; i < 3; i++) {
            apis[i] = service.getAsJsonArray("Apis").get(i).getAsJsonObject();
        }
        apis[0].getAsJsonArray("Tags").add("blue");
        apis[0].getAsJsonArray("AdditionalEndpoints").add("http://127.0.0.1:" + blue.getPort());
        apis[1].getAsJsonArray("Tags").add("green");
        apis[1].getAsJsonArray("AdditionalEndpoints").add("http://127.0.0.1:" + green.getPort());
        apis[2].getAsJsonArray("Tags").add("red");
        // red keeps its tag but has no endpoints, so calls tagged red fail.
        apis[2].remove("AdditionalEndpoints");
        Registry.write(dir, Registry.group("qa.tags.group", "JAVA", "u", new String[] {"http://127.0.0.1:" + main.getPort()},
                new String[] {"main", "spare"}, service));
        HttpService tagged = DSFProxy.newInstance().getService("tags.group", "svc", "1.0");

        assertEquals("b", tagged.groupAction("echo", String.class, null, "blue"));
        // green was put on the other action yet serves echo: tagged endpoints are pooled across
        // the service's APIs.
        assertEquals("g", tagged.groupAction("echo", String.class, null, "green"));
        // main is the first group tag and selects the group endpoint.
        assertEquals("m", tagged.groupAction("echo", String.class, null, "main"));
        // spare is a group tag with no endpoint at its position, so it throws.
        assertThrows(IllegalStateException.class, () -> tagged.groupAction("echo", String.class, null, "spare"));
        assertThrows(IllegalStateException.class, () -> tagged.groupAction("echo", String.class, null, "red"));
    }

    @Test
    void asyncCallsRetryAndReportFailuresFromGet() throws Exception {
        // Snapshot of live threads, to spot pool threads the async calls leave behind.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MockWebServer b = server(json("\"b\""), json("\"b\""), json("\"b\""));
        // Tags dead and live pair with the dead server and b.
        HttpService failover = discover("JAVA", "u", new String[] {"dead", "live"}, dead(), b);
        // A call that meets the dead server moves on to b, so each answer is b.
        DSFFutureable<String> first = failover.asyncAction("echo", String.class, null, null);
        assertEquals("b", first.get());
        assertEquals("b", failover.<String>asyncAction("echo", String.class, null, null).get());
        assertEquals("b", failover.<String>asyncGroupAction("echo", String.class, null, null, 0, 2,
                java.util.concurrent.TimeUnit.SECONDS, "live").get());
        assertEquals(3, b.getRequestCount());

        MockResponse failure = new MockResponse().setResponseCode(500);
        // Replies in order: 500, fine, 500, 500. With 1 retry the first call takes two replies and
        // succeeds, the second takes both remaining 500s and fails, 4 requests in all.
        MockWebServer flaky = server(failure, json("\"fine\""), failure, failure);
        HttpService service = discover("JAVA", "u", null, flaky);
        assertEquals("fine", service.<String>asyncAction("echo", String.class, null, null, 1).get());
        DSFFutureable<String> failed = service.asyncAction("echo", String.class, null, null, 1);
        // The failure surfaces from get(), not from asyncAction.
        assertThrows(DSFCallException.class, failed::get);
        assertEquals(4, flaky.getRequestCount());

        // No Content-Type header, yet "7" still decodes to Integer.
        HttpService untyped = discover("JAVA", "u", null, server(new MockResponse().setBody("7")));
        assertEquals(7, (int) untyped.<Integer>asyncAction("echo", Integer.class, null, null).get());
        // Threads named pool-, the Executors default, that started during this test must finish
        // within 5 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse(thread.isAlive(), thread.getName() + " is left running");
            }
        }
    }

    @Test
    void isReachableTellsListeningFromClosedPorts() throws Exception {
        HttpService service = discover("JAVA", "u", null, server());
        // servers.get(0) is the one server made in this test, the one passed to discover.
        assertTrue(service.isReachable("127.0.0.1", servers.get(0).getPort()));
        // A dead server's port has no listener, so it reports unreachable.
        assertFalse(service.isReachable("127.0.0.1", dead().getPort()));
    }
}
