package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.brameto.googlebigquery.googlebigquery.BigQuery.JDBCTimestampInterval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers shared by the replacers that rewrite JDBC escape clauses for BigQuery.
 */
public abstract class BQAbstractReplacer
{
    /** The legacy SQL DATE_ADD interval units, keyed by JDBC timestamp interval name. */
    protected static final Map<String, String> jdbcToBigQueryIntervalMap;
    static
    {
        // Only these six units are mapped. A lookup of any other interval name gives null.
        jdbcToBigQueryIntervalMap = new HashMap<String, String>();
        jdbcToBigQueryIntervalMap.put(JDBCTimestampInterval.SQL_TSI_SECOND.name(), "SECOND");
        jdbcToBigQueryIntervalMap.put(JDBCTimestampInterval.SQL_TSI_MINUTE.name(), "MINUTE");
        jdbcToBigQueryIntervalMap.put(JDBCTimestampInterval.SQL_TSI_HOUR.name(), "HOUR");
        jdbcToBigQueryIntervalMap.put(JDBCTimestampInterval.SQL_TSI_DAY.name(), "DAY");
        jdbcToBigQueryIntervalMap.put(JDBCTimestampInterval.SQL_TSI_MONTH.name(), "MONTH");
        jdbcToBigQueryIntervalMap.put(JDBCTimestampInterval.SQL_TSI_YEAR.name(), "YEAR");
    }

    /**
     * Writes a scalar function back as it was written: NAME(arg1, arg2, ...).
     *
     * @param in_children The function name followed by its arguments.
     * @param out_result  Receives the function.
     * @return out_result.
     */
    protected StringBuilder originalExpression(
        ArrayList<StringBuilder> in_children,
        StringBuilder out_result)
    {
        // in_children must hold at least the name; an empty list throws IndexOutOfBoundsException.
        // With only the name it writes NAME(). For example, ["F", "a", "b"] gives F(a, b).
        int numChildren = in_children.size();
        out_result.append(in_children.get(0)).append("(");
        for (int i = 1; i < numChildren; ++i)
        {
            out_result.append(in_children.get(i));
            // No separator after the last argument.
            if (i != (numChildren - 1))
            {
                out_result.append(", ");
            }
        }
        out_result.append(")");
        return out_result;
    }

    /**
     * Turns an expression into a TIMESTAMP value for the legacy SQL date functions, in place:
     * it becomes TIMESTAMP(CAST(expression AS STRING)).
     *
     * @param in_expression The expression to wrap.
     */
    protected void wrapTimestampExpression(StringBuilder in_expression)
    {
        // The text is copied out before setLength(0) empties the builder it came from. Trimming
        // drops outer whitespace, so " d " becomes TIMESTAMP(CAST(d AS STRING)).
        String expression = in_expression.toString().trim();
        in_expression.setLength(0);
        in_expression.append("TIMESTAMP(CAST(").append(expression).append(" AS STRING))");
    }
}
