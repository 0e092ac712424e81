package com.brameto.googlebigquery.support.security;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * The client side of a security context (e.g. a Kerberos GSS-API context) being established with a
 * service by exchanging tokens: the first token comes from {@link #getToken()}, and every token the service
 * answers goes to {@link #updateToken(byte[])}, which gives the next token to send, until it gives null.
 */
public interface ISecurityContext
{
    /**
     * Asks that the user's credentials be delegated to the service. Set before the first token.
     *
     * @param in_requestDelegation True to ask for delegation.
     * @throws ErrorException If the option cannot be set.
     */
    void setRequestDelegation(boolean in_requestDelegation) throws ErrorException;

    /**
     * Asks that the service authenticate itself too. Set before the first token.
     *
     * @param in_requestMutualAuthentication True to ask for mutual authentication.
     * @throws ErrorException If the option cannot be set.
     */
    void setRequestMutualAuthentication(boolean in_requestMutualAuthentication) throws ErrorException;

    /**
     * Produces the first token to send to the service.
     *
     * @return The token.
     * @throws ErrorException If the token cannot be produced (e.g. no credentials for the user).
     */
    byte[] getToken() throws ErrorException;

    /**
     * Consumes a token the service sent.
     *
     * @param in_token The token from the service.
     * @return The next token to send, or null once the context is established.
     * @throws ErrorException If the token is rejected.
     */
    byte[] updateToken(byte[] in_token) throws ErrorException;
}
