/*
 * Tests DSFProxy lookups against a ControlCenter serving a registry file with two groups, and a
 * proxy built from a lookup that calls a MockWebServer. Lookups name groups without the "qa."
 * prefix the registry uses, and results are cached per DSFProxy instance. Failure cases cover an
 * unknown service and a closed control center; the call case covers a repeated 500, the query and
 * JSON body, the APIName header and a null parameter.
 */
package com.ly.spat.dsf.client.v2;

import com.ly.spat.dsf.annoation.DSFAction;
import com.ly.spat.dsf.annoation.RequestBody;
import com.ly.spat.dsf.annoation.RequestParam;
import com.ly.spat.dsf.client.proxy.ProxyFactory;
import com.ly.spat.dsf.exception.ServiceFindingException;
import com.ly.spat.dsf.exception.ServiceNotFoundException;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ControlCenter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DSFProxyTest {

    /**
     * Compared as-is with the found endpoints, so order and form must match what is registered.
     */
    static final String[] ENDPOINTS = {"http://127.0.0.1:18091", "http://127.0.0.1:18092"};

    @TempDir
    static Path dir;

    static Path file;

    static ControlCenter center;

    /**
     * One server for the class; only the call test enqueues on it, so its request count belongs to
     * that test alone.
     */
    static MockWebServer server = new MockWebServer();

    static class Item {
        String name;
        int count;
    }

    interface Orders {
        @DSFAction("find")
        Item find(@RequestParam("id") Integer id, @RequestBody Item item);

        /**
         * Both methods use action find; the action, not the Java method name, picks the API and
         * the path.
         */
        @DSFAction("find")
        List<Item> list(@RequestParam("id") Integer id);
    }

    @BeforeAll
    static void start() throws Exception {
        server.start();
        String[] serverEndpoint = {"http://127.0.0.1:" + server.getPort()};
        file = Registry.write(dir,
                Registry.group("qa.finding.group", "JAVA", "finding/group", ENDPOINTS, null,
                        Registry.service("svc", "Hello", "Bye"), Registry.service("old", "Ping")),
                Registry.group("qa.orders.group", "JAVA", "orders/group", serverEndpoint, null,
                        Registry.service("orders", "find")));
        center = new ControlCenter(file);
    }

    @AfterAll
    static void stop() throws Exception {
        center.close();
        server.close();
    }

    @Test
    void servicesAreFoundWithTheEnvPrefixAndCached() {
        DSFProxy proxy = DSFProxy.newInstance();

        HttpService service = proxy.getService("finding.group", "svc", "1.0");

        assertEquals("qa.finding.group", service.getGsName());
        // Actions come back lower-cased in registry order: Hello, Bye become hello, bye.
        assertEquals(Arrays.asList("hello", "bye"), service.getActions());
        assertEquals("JAVA", service.getPlatform());
        // Endpoints are keyed by gsName + "_" + service, then by action.
        assertArrayEquals(ENDPOINTS, service.getEndpoints().get("qa.finding.group_svc").get("bye"));
        // Same instance: the second lookup is served from this proxy's cache.
        assertSame(service, proxy.getService("finding.group", "svc", "1.0"));
        assertTrue(proxy.getInCompatibleService("finding.group", "svc", "1.0").isCompatible());

        HttpService old = proxy.getInCompatibleService("finding.group", "old", "1.0");
        assertTrue(old.isCompatible());
        assertEquals(Arrays.asList("ping"), old.getActions());
        assertSame(old, proxy.getInCompatibleService("finding.group", "old", "1.0"));
    }

    @Test
    void unknownServiceAndSilentControlCenter() throws Exception {
        DSFProxy proxy = DSFProxy.newInstance();
        ServiceNotFoundException notFound = assertThrows(ServiceNotFoundException.class,
                () -> proxy.getService("finding.group", "missing", "1.0"));
        assertTrue(notFound.getMessage().contains("service 'missing' not found"), notFound.getMessage());

        // With the center closed the lookup gets no reply; a name never looked up is used so no
        // cached entry can answer.
        center.close();
        try {
            assertThrows(ServiceFindingException.class, () -> proxy.getService("finding.group", "silent", "1.0"));
        } finally {
            // Restarted in finally so later tests still find the center even if the assertion
            // fails.
            center = new ControlCenter(file);
        }
    }

    @Test
    void registryProxyPostsToTheFoundEndpoint() throws Exception {
        // The first reply is a 500 and the proxy repeats the call, so the second reply is the one
        // decoded; the first takeRequest below discards the failed request.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"name\":\"tea\",\"count\":3}"));
        Orders orders = ProxyFactory.getProxy(Orders.class, "orders.group", "orders", "1.0", 1, 2, TimeUnit.SECONDS,
                DSFProxy.newInstance());
        Item item = new Item();
        item.name = "cake";

        Item reply = orders.find(7, item);

        assertEquals(3, reply.count);
        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // The call is a POST even with a @RequestParam: the query rides on the path and the
        // @RequestBody goes as JSON.
        assertEquals("/orders/find?id=7", request.getPath());
        assertEquals("find", request.getHeader("APIName"));
        // count is written as 0 because Gson serializes the int's default value.
        assertEquals("{\"name\":\"cake\",\"count\":0}", request.getBody().readUtf8());

        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("[{\"count\":5}]"));
        assertEquals(5, orders.list(null).get(0).count);
        // A null Integer parameter is sent as an empty value.
        assertEquals("/orders/find?id=", server.takeRequest().getPath());
        assertTrue(orders.equals(orders) && orders.hashCode() == orders.hashCode() && orders.toString() != null);
        // Three requests: the failed find, its repeat and list; the Object methods sent none.
        assertEquals(3, server.getRequestCount());
    }
}
