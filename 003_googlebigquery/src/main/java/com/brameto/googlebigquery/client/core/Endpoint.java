package com.brameto.googlebigquery.client.core;

/**
 * Represents a single endpoint.
 * This class is final since it overrides hashCode() and equals().
 */
public final class Endpoint
{
    /**
     * Host address or name.
     */
    public final String Address;

    /**
     * Port number.
     */
    public final int Port;

    /**
     * Construct an endpoint.
     * @param host Host address or name.
     * @param port Port number.
     */
    public Endpoint(String host, int port)
    {
        assert null != host;
        assert port <= 65535;
        Address = host;
        Port = port;
    }

    @Override
    public int hashCode()
    {
        return Port * Address.hashCode();
    }

    @Override
    public String toString()
    {
        // An address containing ':' is an IPv6 literal, so it is bracketed to keep the port
        // separator clear: host "::1" with port 80 prints "[::1]:80", while "db" prints "db:80".
        return String.format(Address.contains(":")?"[%s]:%d":"%s:%d", Address, Port);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Endpoint)
        {
            Endpoint ep = (Endpoint) obj;
            // Address comparison is case-sensitive, so "DB" and "db" on the same port are
            // different endpoints.
            return (ep.Port == this.Port && ep.Address.equals(this.Address));
        }

        return false;
    }
}
