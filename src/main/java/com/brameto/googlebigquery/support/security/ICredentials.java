package com.brameto.googlebigquery.support.security;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * The credentials of the user for integrated security (Kerberos), from which security contexts with a
 * service are created.
 */
public interface ICredentials
{
    /**
     * Creates a security context for authenticating the user to a service.
     *
     * @param in_principal The name of the service principal (SPN) to authenticate to.
     * @return A new context, whose first token is not yet produced.
     * @throws ErrorException If the context cannot be created.
     */
    ISecurityContext getSecurityContext(String in_principal) throws ErrorException;
}
