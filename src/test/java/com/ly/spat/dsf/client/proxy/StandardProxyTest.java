/*
 * Tests the direct-address proxy from ProxyFactory.getProxy(type, host, port) against
 * MockWebServer: @RequestParam arguments go out as a GET query, a @RequestBody argument as a POST
 * JSON body, and replies decode into the generic return type. It also covers an unannotated
 * method, an HTTP 500 and a refused connection, and checks that Object methods answer without
 * sending requests.
 */
package com.ly.spat.dsf.client.proxy;

import com.ly.spat.dsf.annoation.DSFAction;
import com.ly.spat.dsf.annoation.DSFService;
import com.ly.spat.dsf.annoation.RequestBody;
import com.ly.spat.dsf.annoation.RequestParam;
import com.ly.spat.dsf.exception.DSFCallException;
import com.ly.spat.dsf.exception.DSFException;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StandardProxyTest {

    static class Item {
        String name;
        int count;
    }

    @DSFService("shop")
    interface Shop {
        @DSFAction("find")
        Item find(@RequestParam("name") String name, @RequestParam("count") int count);

        @DSFAction("save")
        List<Item> save(@RequestBody List<String> names);

        String unmapped();
    }

    @Test
    void directCallsSendQueryOrJsonBodyAndDecodeTheGenericReply() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // MockWebServer replies in enqueue order, so find gets the object and save gets the
            // array.
            server.enqueue(new MockResponse().setBody("{\"name\":\"tea\",\"count\":2}"));
            server.enqueue(new MockResponse().setBody("[{\"name\":\"a\",\"count\":1},{\"name\":\"b\",\"count\":3}]"));
            Shop shop = ProxyFactory.getProxy(Shop.class, server.getHostName(), server.getPort());

            Item item = shop.find("green tea", 2);
            List<Item> saved = shop.save(Arrays.asList("a", "b"));

            assertEquals("tea", item.name);
            RecordedRequest get = server.takeRequest();
            assertEquals("GET", get.getMethod());
            // The path is the @DSFService name followed by the @DSFAction name.
            assertEquals("/shop/find", get.getRequestUrl().encodedPath());
            // queryParameter decodes, so the check holds whatever encoding the space gets.
            assertEquals("green tea", get.getRequestUrl().queryParameter("name"));
            assertEquals("2", get.getRequestUrl().queryParameter("count"));

            // Reading count from the second element needs real Item objects, so List<Item> must
            // survive as the decode target.
            assertEquals(3, saved.get(1).count);
            RecordedRequest post = server.takeRequest();
            assertEquals("POST", post.getMethod());
            assertEquals("/shop/save", post.getPath());
            assertEquals("[\"a\",\"b\"]", post.getBody().readUtf8());
            // equals, hashCode and toString must not reach the server; the request count of 2
            // below confirms it.
            assertTrue(shop.equals(shop) && shop.hashCode() == shop.hashCode() && shop.toString() != null);
            assertEquals(2, server.getRequestCount());
        }
    }

    @Test
    void directCallErrors() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
            Shop shop = ProxyFactory.getProxy(Shop.class, server.getHostName(), server.getPort());

            // Fails before sending anything, so the queued 500 is still there for find.
            assertThrows(DSFException.class, shop::unmapped);
            // The 500 surfaces as IllegalStateException naming the status code, not as
            // DSFCallException.
            IllegalStateException failed = assertThrows(IllegalStateException.class, () -> shop.find("x", 1));
            assertTrue(failed.getMessage().contains("500"));
        }
        int closedPort;
        // Port 0 takes a free port; closing the socket leaves it with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Shop refused = ProxyFactory.getProxy(Shop.class, "127.0.0.1", closedPort);
        // A refused connection is wrapped in DSFCallException.
        assertThrows(DSFCallException.class, () -> refused.find("x", 1));
    }
}
