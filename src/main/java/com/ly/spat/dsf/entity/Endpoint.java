package com.ly.spat.dsf.entity;

import java.util.Objects;

public class Endpoint {

    private final String host;

    private final int port;

    public Endpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Endpoint))
            return false;
        Endpoint other = (Endpoint) obj;
        // Objects.equals lets two null hosts compare equal instead of throwing.
        return port == other.port && Objects.equals(host, other.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
