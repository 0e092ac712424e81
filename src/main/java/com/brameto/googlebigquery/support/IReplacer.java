package com.brameto.googlebigquery.support;

import java.util.ArrayList;

/**
 * Writes the SQL that replaces one JDBC escape clause or parameter marker found by JDBCEscaper.
 */
public interface IReplacer
{
    /**
     * Builds the replacement of an escape clause.
     *
     * @param in_escapeType The kind of escape clause.
     * @param in_children   Its parts, already rewritten: for FN the function name followed by the
     *                      arguments; for DATE, TIME and TIMESTAMP the quoted literal; for
     *                      OUTERJOIN the outer join text; for LIMIT_OFFSET the limit and, if
     *                      given, the offset; empty for PARAM.
     * @return The text that replaces the escape clause.
     */
    StringBuilder replace(EscapeTypes in_escapeType, ArrayList<StringBuilder> in_children);
}
