/*
 * Example: two calls through the registry proxy to the stand-in service of stubs/, found through
 * the stand-in control center. Settings come from dsf_application.properties beside this file.
 */
import com.ly.spat.dsf.annoation.DSFAction;
import com.ly.spat.dsf.annoation.DSFService;
import com.ly.spat.dsf.annoation.RequestBody;
import com.ly.spat.dsf.annoation.RequestParam;
import com.ly.spat.dsf.client.proxy.ProxyFactory;

import java.util.Arrays;
import java.util.Map;

public class Example {

    public static class Reply {
        int port;
        String path;
        String apiName;
        Map<String, String> query;
        Object body;

        @Override
        public String toString() {
            return "port=" + port + " path=" + path + " apiName=" + apiName + " query=" + query + " body=" + body;
        }
    }

    @DSFService("orders")
    public interface Orders {
        @DSFAction("find")
        Reply find(@RequestParam("id") String id);

        @DSFAction("save")
        Reply save(@RequestParam("user") String user, @RequestBody Object order);
    }

    public static void main(String[] args) {
        Orders orders = ProxyFactory.getProxy(Orders.class, "demo.shop", "orders", "1.0");
        System.out.println("find  -> " + orders.find("42"));
        System.out.println("save  -> " + orders.save("alice", Arrays.asList("tea", "cake")));
    }
}
