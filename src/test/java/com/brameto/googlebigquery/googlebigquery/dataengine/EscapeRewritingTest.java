/*
 * Runs JDBCEscaper.Apply with the standard and legacy replacers on SQL texts that contain JDBC
 * escapes and compares the rewritten text. The escapes are rewritten, while quoted literals and
 * line comments pass through unchanged.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.brameto.googlebigquery.support.JDBCEscaper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The JDBC escapes are rewritten through the replacers that BQDataEngine hands JDBCEscaper.
 */
public class EscapeRewritingTest
{
    /**
     * JUnit makes a new instance for each test, so each test gets its own escaper.
     */
    private final JDBCEscaper m_escaper = new JDBCEscaper();

    @Test
    public void standardSqlRewritesEscapesButNotLiteralsOrComments()
    {
        // Nested fn escapes are rewritten inside out, from ucase(concat) to UPPER(CONCAT). d and
        // ts become typed literals, and limit with offset becomes plain LIMIT and OFFSET. The same
        // escapes inside a quoted string, or after "--" up to the end of the line, are left alone,
        // and the ? markers are kept.
        assertEquals(
            "SELECT UPPER(CONCAT(a, b)), DATE '2020-01-01', TIMESTAMP '2020-01-01 10:00:00' FROM t"
                + " WHERE x = ? AND s = '{fn lcase(x)} ?' -- {d 'x'}\n LIMIT 10 OFFSET 5",
            m_escaper.Apply(new BQStandardReplacer(),
                "SELECT {fn ucase({fn concat(a, b)})}, {d '2020-01-01'}, {ts '2020-01-01 10:00:00'} FROM t"
                    + " WHERE x = ? AND s = '{fn lcase(x)} ?' -- {d 'x'}\n {limit 10 offset 5}"));
    }

    @Test
    public void standardSqlKeepsOuterJoinsAndUnknownEscapes()
    {
        // The oj escape becomes a parenthesised join, while the call escape, which the replacer
        // does not rewrite, is left as written.
        assertEquals("SELECT * FROM (a LEFT OUTER JOIN b ON a.id = b.id) {call p(?)}",
            m_escaper.Apply(new BQStandardReplacer(), "SELECT * FROM {oj a LEFT OUTER JOIN b ON a.id = b.id} {call p(?)}"));
    }

    @Test
    public void legacySqlCastsLiteralsAndMapsIntervals()
    {
        // In legacy SQL, d becomes a CAST to DATE. timestampadd with SQL_TSI_HOUR becomes DATE_ADD
        // with "HOUR", after its argument is cast to STRING and wrapped in TIMESTAMP. An unknown
        // fn name becomes a plain call.
        assertEquals("SELECT CAST ('2020-01-01' AS DATE), DATE_ADD(TIMESTAMP(CAST(ts AS STRING)),2,\"HOUR\"), foo(a, b)",
            m_escaper.Apply(new BQLegacyReplacer(),
                "SELECT {d '2020-01-01'}, {fn timestampadd(SQL_TSI_HOUR, 2, ts)}, {fn foo(a, b)}"));
    }
}
