package com.brameto.googlebigquery.client.communication;

import com.brameto.googlebigquery.client.protocol.Razor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A simple class to encapsulate Kerberos information for the Client's
 * requirement, the Server's 
 * requirement, the fallback rule (which controls whether the
 * client is allowed or disallowed to fall back to SQL authentication),
 * and Principal names (the Servers' SPNs). 
 */
public class KerberosInfo
{
    private final Razor.KerberosOptions m_clientRequirement;
    /**
     * Stays null until setServerRequirement is called.
     */
    private Razor.KerberosOptions m_serverRequirement = null;
    private FallBack m_fallbackRule;
    private final List<String> m_spns;
    
    /**
     * The enum that controls whether the client is allowed or
     * disallowed to fall back to SQL authentication.
     */
    public static enum FallBack
    {
        ALLOWED, DISALLOWED, UNKNOWN;
    }

    /**
     * Constructs a KerberosInfo object.
     * 
     * @param clientRequirement The requirement of the Client
     *                          in regard to Kerberos
     */
    public KerberosInfo(Razor.KerberosOptions clientRequirement)
    {
        m_clientRequirement = clientRequirement;
        m_spns = new ArrayList<String>();
        // Starts as UNKNOWN until a rule is set.
        setFallbackRule(FallBack.UNKNOWN);
    }

    /**
     * @return an Iterator over the Principal name entries of the spns List.
     */
    public Iterator<String> principalNameItr()
    {
        // The iterator works on the live list. Adding a name while iterating makes ArrayList's
        // iterator throw ConcurrentModificationException.
        return m_spns.iterator();
    }

    /**
     * @param spns Adds a String
     */
    public void setPrincipalName(String spns)
    {
        // This appends rather than replaces. Duplicates are kept, and names come back in insertion
        // order.
        m_spns.add(spns);
    }

    /**
     * @return the client's requirement for Kerberos.
     */
    public Razor.KerberosOptions getClientRequirement()
    {
        return m_clientRequirement;
    }

    /**
     * @return the server's requirement for Kerberos.
     */
    public Razor.KerberosOptions getServerRequirement()
    {
        return m_serverRequirement;
    }

    /**
     * @param requirement 
     *                 Sets the server's Kerberos requirement.
     */
    public void setServerRequirement(Razor.KerberosOptions requirement)
    {
        m_serverRequirement = requirement;
    }

    /**
     * @return Whether the client is allowed or disallowed to fall
     * back to SQL authentication.
     */
    public FallBack getFallbackRule()
    {
        return m_fallbackRule;
    }

    /**
     * @param fallback Sets whether the client is allowed or
     * disallowed to fall back to SQL authentication.
     */
    public void setFallbackRule(FallBack fallback)
    {
        m_fallbackRule = fallback;
    }
}
