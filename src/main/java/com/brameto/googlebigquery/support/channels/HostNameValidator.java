package com.brameto.googlebigquery.support.channels;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Checks that a server certificate names the host that was connected to: the host must match one of the
 * certificate's subjectAltNames of its kind (DNS name or IP address), or, if the certificate has none of
 * that kind, one of the common names (CN) of its subject. A DNS name may start with a wildcard label
 * ("*.example.com"), which matches exactly one label of the host.
 */
public class HostNameValidator
{
    /** The subjectAltName type of a DNS name. */
    private static final int SAN_DNS_NAME = 2;

    /** The subjectAltName type of an IP address. */
    private static final int SAN_IP_ADDRESS = 7;

    /** A literal IPv4 address. */
    private static final Pattern IPV4_LITERAL = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    /**
     * Checks that a certificate names a host.
     *
     * @param in_host        The host name or literal IP address that was connected to.
     * @param in_certificate The certificate the server presented.
     * @return True if the certificate names the host.
     * @throws CertificateParsingException If the subjectAltNames of the certificate cannot be read.
     */
    public boolean validate(String in_host, X509Certificate in_certificate) throws CertificateParsingException
    {
        String host = in_host;
        // The brackets of an IPv6 literal such as "[::1]" are removed, so the literal compares as
        // an address.
        if (host.startsWith("[") && host.endsWith("]"))
        {
            host = host.substring(1, host.length() - 1);
        }
        // A host with a colon is taken as an IPv6 literal, and four dotted number groups as IPv4.
        // Anything else is a DNS name.
        boolean isAddress = IPV4_LITERAL.matcher(host).matches() || host.contains(":");

        List<String> names = new ArrayList<>();
        Collection<List<?>> altNames = in_certificate.getSubjectAlternativeNames();
        if (null != altNames)
        {
            for (List<?> altName : altNames)
            {
                // Each subjectAltName entry is a list of the type number and the value, and the
                // value is a String for DNS names and IP addresses. Only entries of the host's
                // kind count.
                if ((isAddress ? SAN_IP_ADDRESS : SAN_DNS_NAME) == ((Integer) altName.get(0)).intValue())
                {
                    names.add((String) altName.get(1));
                }
            }
        }
        // The common names are used only when the certificate has no subjectAltName of the host's
        // kind.
        if (names.isEmpty())
        {
            names.addAll(getCommonNames(in_certificate));
        }

        for (String name : names)
        {
            if (isAddress ? matchesAddress(host, name) : matchesDnsName(host, name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param in_certificate The certificate.
     * @return The common names (CN) of the certificate's subject.
     */
    private static List<String> getCommonNames(X509Certificate in_certificate)
    {
        List<String> names = new ArrayList<>();
        try
        {
            // Every CN of the subject is kept, so a subject with several CNs matches any of them.
            LdapName subject = new LdapName(in_certificate.getSubjectX500Principal().getName());
            for (Rdn rdn : subject.getRdns())
            {
                if ("CN".equalsIgnoreCase(rdn.getType()))
                {
                    names.add(rdn.getValue().toString());
                }
            }
        }
        catch (InvalidNameException e)
        {
            // A subject that cannot be parsed names no host.
        }
        return names;
    }

    /**
     * @param in_host The literal IP address of the host.
     * @param in_name A name from the certificate.
     * @return True if the name is the same IP address.
     */
    private static boolean matchesAddress(String in_host, String in_name)
    {
        // A certificate name that is not a literal address is rejected here, so getByName never
        // looks a name up.
        if (!IPV4_LITERAL.matcher(in_name).matches() && !in_name.contains(":"))
        {
            return false;
        }
        try
        {
            // Both are literals, so no name lookup takes place.
            return InetAddress.getByName(in_host).equals(InetAddress.getByName(in_name));
        }
        catch (UnknownHostException e)
        {
            return false;
        }
    }

    /**
     * @param in_host The host name.
     * @param in_name A DNS name from the certificate, possibly with a leading wildcard label.
     * @return True if the name matches the host, case-insensitively.
     */
    private static boolean matchesDnsName(String in_host, String in_name)
    {
        String host = normalize(in_host);
        String name = normalize(in_name);
        if (name.startsWith("*."))
        {
            // The wildcard stands for the first label of the host, and must be followed by at least two labels.
            int dot = host.indexOf('.');
            // "*.example.com" matches "db.example.com", but not "example.com" or
            // "a.db.example.com". "*.com" matches nothing, since the wildcard must be followed by
            // a further dot.
            return 0 < dot && name.indexOf('.', 2) > 0 && host.substring(dot).equals(name.substring(1));
        }
        return host.equals(name);
    }

    /**
     * @param in_name A DNS name.
     * @return The name in lower case, without a trailing dot.
     */
    private static String normalize(String in_name)
    {
        // Locale.ROOT keeps the lower-casing independent of the default locale.
        String name = in_name.toLowerCase(Locale.ROOT);
        // A trailing dot is removed, so "db.example.com." equals "db.example.com".
        return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
    }
}
