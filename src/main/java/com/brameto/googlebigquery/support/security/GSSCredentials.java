package com.brameto.googlebigquery.support.security;

import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The user's default Kerberos v5 credentials (e.g. from the ticket cache), used through the JDK's GSS-API.
 */
public class GSSCredentials implements ICredentials
{
    /** Key of the message of a failed GSS-API call; its parameter is the GSS-API message. */
    private static final String KERBEROS_ERROR = "KERBEROS_ERROR";

    /** The Kerberos v5 mechanism. */
    private static final String KRB5_MECHANISM = "1.2.840.113554.1.2.2";

    /** The Kerberos v5 principal name type (e.g. service/host@REALM). */
    private static final String KRB5_PRINCIPAL_NAME = "1.2.840.113554.1.2.2.1";

    /**
     * The JDK's default GSS-API manager, shared by every context this object creates.
     */
    private final GSSManager m_manager = GSSManager.getInstance();

    /**
     * Creates a security context with the service, over the user's default Kerberos credentials.
     *
     * @param in_principal The service principal: a Kerberos name such as service/host@REALM, or a host based
     *                     service name such as service@host.
     * @return The new context.
     * @throws ErrorException If the name, the credentials or the context cannot be created.
     */
    @Override
    public ISecurityContext getSecurityContext(String in_principal) throws ErrorException
    {
        try
        {
            Oid mechanism = new Oid(KRB5_MECHANISM);
            // A '/' marks a Kerberos principal such as service/host@REALM. Without one,
            // service@host is read as a host-based service name.
            Oid nameType = (0 <= in_principal.indexOf('/'))
                ? new Oid(KRB5_PRINCIPAL_NAME)
                : GSSName.NT_HOSTBASED_SERVICE;
            GSSName serviceName = m_manager.createName(in_principal, nameType);
            // A null name takes the default principal's credentials. INITIATE_ONLY because the
            // client only starts contexts and never accepts them.
            GSSCredential credential = m_manager.createCredential(
                null,
                GSSCredential.DEFAULT_LIFETIME,
                mechanism,
                GSSCredential.INITIATE_ONLY);
            return new GSSSecurityContext(
                m_manager.createContext(serviceName, mechanism, credential, GSSContext.DEFAULT_LIFETIME));
        }
        catch (GSSException e)
        {
            // A failure in the name, the credentials or the context all come out as one general
            // error carrying the GSS-API message.
            throw createError(e);
        }
    }

    /**
     * @param in_cause The failed GSS-API call.
     * @return The error that reports it with the GSS-API message.
     */
    private static ErrorException createError(GSSException in_cause)
    {
        return new GeneralException(
            DSIMessageKey.COMPONENT_ID,
            KERBEROS_ERROR,
            new String[] { in_cause.getMessage() },
            in_cause);
    }

    /**
     * A GSS-API context being established with the service.
     */
    private static class GSSSecurityContext implements ISecurityContext
    {
        private final GSSContext m_context;

        private GSSSecurityContext(GSSContext in_context)
        {
            m_context = in_context;
        }

        @Override
        public void setRequestDelegation(boolean in_requestDelegation) throws ErrorException
        {
            try
            {
                // GSS-API heeds this only before the context's first token is produced.
                m_context.requestCredDeleg(in_requestDelegation);
            }
            catch (GSSException e)
            {
                throw createError(e);
            }
        }

        @Override
        public void setRequestMutualAuthentication(boolean in_requestMutualAuthentication) throws ErrorException
        {
            try
            {
                m_context.requestMutualAuth(in_requestMutualAuthentication);
            }
            catch (GSSException e)
            {
                throw createError(e);
            }
        }

        @Override
        public byte[] getToken() throws ErrorException
        {
            // The first call to initSecContext takes an empty input token, since the service has
            // sent nothing yet.
            return updateToken(new byte[0]);
        }

        @Override
        public byte[] updateToken(byte[] in_token) throws ErrorException
        {
            try
            {
                byte[] token = m_context.initSecContext(in_token, 0, in_token.length);
                // Null once the context is established and the service's last token needs no answer.
                return (null == token || 0 == token.length) ? null : token;
            }
            catch (GSSException e)
            {
                throw createError(e);
            }
        }
    }
}
