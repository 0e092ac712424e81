package com.brameto.googlebigquery.support;

/**
 * The kinds of JDBC escape clauses (and parameter markers) that JDBCEscaper hands to an
 * IReplacer.
 * <p>
 * For the date and time literals toString() gives the SQL keyword of the literal followed by a
 * space (e.g. "DATE "), so that a replacer can write the keyword directly before the quoted
 * literal; name() is left unchanged.
 */
public enum EscapeTypes
{
    /** A scalar function: {fn name(args)}. */
    FN,

    /** A date literal: {d 'yyyy-mm-dd'}. */
    DATE("DATE "),

    /** A time literal: {t 'hh:mm:ss'}. */
    TIME("TIME "),

    /** A timestamp literal: {ts 'yyyy-mm-dd hh:mm:ss[.f...]'}. */
    TIMESTAMP("TIMESTAMP "),

    /** An outer join: {oj outer-join}. */
    OUTERJOIN,

    /** A limit clause: {limit rows [offset row_offset]}. */
    LIMIT_OFFSET,

    /** A parameter marker: ?. */
    PARAM;

    /** The text given by toString(), or null to use the name. */
    private final String m_text;

    private EscapeTypes()
    {
        // A null text makes toString() fall back to name().
        m_text = null;
    }

    private EscapeTypes(String in_text)
    {
        m_text = in_text;
    }

    /**
     * @return The SQL keyword followed by a space for DATE, TIME and TIMESTAMP; the name
     *         otherwise.
     */
    @Override
    public String toString()
    {
        // DATE.toString() is "DATE " while name() stays "DATE", and FN.toString() is "FN". Code
        // that looks a constant up by its name must use name(), not toString().
        return (null == m_text) ? name() : m_text;
    }
}
