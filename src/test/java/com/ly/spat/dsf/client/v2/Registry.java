/*
 * Builds the registry JSON that ControlCenter reads for each request. service makes a service with
 * its API entries, and group wraps services with a platform, uri, endpoints and tags. write then
 * stores the groups under a Groups key in registry.json inside the given folder.
 */
package com.ly.spat.dsf.client.v2;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes registry files for the stand-in control center of stubs/.
 */
public final class Registry {

    private static final Gson gson = new Gson();

    /**
     * Files.write with no options creates or truncates registry.json, and the method returns its
     * path. ControlCenter reads the file again for every request, so a test can rewrite it while
     * the center is running.
     */
    public static Path write(Path dir, JsonObject... groups) throws IOException {
        JsonObject root = new JsonObject();
        root.add("Groups", gson.toJsonTree(groups));
        return Files.write(dir.resolve("registry.json"), root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A group of version 1.0; uri and tags may be null.
     */
    public static JsonObject group(String name, String platform, String uri, String[] endpoints, String[] tags,
                                   JsonObject... services) {
        JsonObject group = new JsonObject();
        group.addProperty("Name", name);
        // The version is fixed, and ControlCenter compares Version exactly, so only requests for
        // version 1.0 find these groups.
        group.addProperty("Version", "1.0");
        group.addProperty("Platform", platform);
        // A null uri or tags array is stored as JSON null. ControlCenter copies Uri, Endpoints and
        // Tags unchanged into every service result of the group.
        group.addProperty("Uri", uri);
        group.add("Endpoints", gson.toJsonTree(endpoints));
        group.add("Tags", gson.toJsonTree(tags));
        group.add("Services", gson.toJsonTree(services));
        return group;
    }

    public static JsonObject service(String name, String... apis) {
        JsonArray list = new JsonArray();
        for (String api : apis) {
            JsonObject item = new JsonObject();
            item.addProperty("Name", api);
            // Each API gets empty Tags and AdditionalEndpoints arrays. ControlCenter returns these
            // API objects whole when the request names them or names no APIs.
            item.add("Tags", new JsonArray());
            item.add("AdditionalEndpoints", new JsonArray());
            list.add(item);
        }
        JsonObject service = new JsonObject();
        service.addProperty("Name", name);
        service.add("Apis", list);
        return service;
    }
}
