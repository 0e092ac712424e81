package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.brameto.googlebigquery.googlebigquery.BigQuery;
import com.brameto.googlebigquery.googlebigquery.BigQuery.JDBCTimestampInterval;
import com.brameto.googlebigquery.support.EscapeTypes;
import com.brameto.googlebigquery.support.IReplacer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacer implementation for BigQuery Legacy SQL.
 * This class replaces escape sequence with the appropriate string that is required by
 * BigQuery.
 */
public class BQLegacyReplacer extends BQAbstractReplacer implements IReplacer
{

    // Regex pattern for matching and replacing DATE escape sequences
    static final String DATE_PATTERN = "^ (?: \\s* DATE \\s*) (['\"].*['\"])";
    /**
     * COMMENTS mode ignores the spaces written into the pattern. The anchor means only a literal
     * at the very start of the expression matches, and the greedy ".*" runs to the last quote,
     * e.g. DATE '2020-01-01' becomes DATE('2020-01-01').
     */
    static final String DATE_RESULT = "DATE($1)";
    // Regex pattern for matching and replacing TIMESTAMP escape sequences
    static final String TIMESTAMP_PATTERN =
            "^ (?: \\s* TIMESTAMP \\s*) (['\"].*['\"])";
    /**
     * Same matching rules as DATE_PATTERN, e.g. TIMESTAMP '2020-01-01 00:00:00' becomes
     * TIMESTAMP('2020-01-01 00:00:00').
     */
    static final String TIMESTAMP_RESULT = "TIMESTAMP($1)";


    /*
     * (non-Javadoc)
     * @see com.brameto.googlebigquery.support.IReplacer#replace(
     *           com.brameto.googlebigquery.support.EscapeTypes, java.util.ArrayList)
     */
    @Override
    public StringBuilder replace(EscapeTypes type, ArrayList<StringBuilder> input)
    {

        // A fresh builder is used per call; input holds the escape's children already converted to
        // text.
        StringBuilder result = new StringBuilder();

        switch (type)
        {
        case PARAM:
            // Parameter marker
            result.append("?");
            break;

        case LIMIT_OFFSET:
            // Limit and offset clause
            int numClauses = input.size();
            // Only one or two children produce a clause; any other count leaves the result empty.
            if (1 == numClauses)
            {
                // Add the using limit        
                result
                        .append("LIMIT")
                        .append(" ")
                        .append(input.get(0));
            }
            else if (2 == numClauses)
            {
                // Add the using limit and offset      
                result
                        .append("LIMIT")
                        .append(" ")
                        .append(input.get(0))
                        .append(" ")
                        .append("OFFSET")
                        .append(" ")
                        .append(input.get(1));
            }
            break;

        case DATE:
        case TIME:
        case TIMESTAMP:
        {
            int children = input.size();

            // The children are joined by spaces and cast to the escape type's enum name, so these
            // enum names must match the SQL type names, e.g. a child '2020-01-01' of DATE gives
            // CAST ('2020-01-01' AS DATE).
            result.append("CAST (");
            for (int i = 0; i < children; ++i)
            {
                result.append(input.get(i));
                if (i != (children - 1))
                {
                    result.append(" ");
                }
            }
            result.append(" AS ").append(type.name()).append(")");
            break;
        }
        case OUTERJOIN:
        {
            // Use member list format
            int children = input.size();
            result.append("(");
            for (int i = 0; i < children; ++i)
            {
                result.append(input.get(i));
                if (i != (children - 1))
                {
                    result.append(" ");
                }
            }
            result.append(")");
            break;
        }
        case FN:
        {
            // input.get(0) is the function name, so every size check counts it, e.g. size 2 means
            // one argument. A name matched with the wrong argument count falls through to
            // originalExpression.
            String fnName = input.get(0).toString().toUpperCase();
            // If the request function is of INSERT then do this
            if (fnName.equals(BigQuery.JDBCScalarFunctions.INSERT.name()) && 5 == input.size())
            {
                // CONCAT(LEFT(str1,position-1),str2,SUBSTR(str1, position + length))
                result
                        .append("CONCAT(")
                        .append("LEFT(")
                        .append(input.get(1))
                        .append(",")
                        .append(input.get(2))
                        .append("-1)")
                        .append(",")
                        .append(input.get(4))
                        .append(",")
                        .append("SUBSTR(")
                        .append(input.get(1))
                        .append(",")
                        .append(input.get(2))
                        .append("+")
                        .append(input.get(3))
                        .append("))");
            }
            // If the request function is of LCASE then do this
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.LCASE.name()) && 2 == input.size())
            {
                // LOWER(string_expression)
                result
                        .append("LOWER(" + input.get(1) + ")");
            }
            // If the request function is of LOCATE then do this
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.LOCATE.name()) && 3 == input.size())
            {
                // INSTR(string,substring) is what it'll translate to
                result
                        .append("INSTR(" + input.get(2) + "," + input.get(1) + ")");
            }
            // If the request function is of REPEAT then do this
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.REPEAT.name()) && 3 == input.size())
            {
                // REPEAT(string_expr,count)
                // start with an existing string and add the passed in count
                // RPAD(string, total length of string expression and all of its repetitions,
                // string)
                result
                        .append("RPAD(" + input.get(1) + ",LENGTH(" + input.get(1) + ")*"
                                + input.get(2) + ",")
                        .append(input.get(1))
                        .append(")");
            }
            // If the request function is of SPACE then do this
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.SPACE.name()) && 2 == input.size())
            {
                // RPAD(\"\",count,\" \")
                result
                        .append("RPAD(\"\"," + input.get(1) + ", \" \")");
            }
            // If the request function is of SUBSTRING then do this
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.SUBSTRING.name()) && 4 == input.size())
            {
                // SUBSTR(string,start position,max length)
                result
                        .append("SUBSTR(" + input.get(1) + "," + input.get(2) + "," + input.get(3)
                                + ")");
            }
            // If the request function is of UCASE
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.UCASE.name()) && 2 == input.size())
            {
                // Clean up the string expresion and pass back UPPER() statement
                result
                        .append("UPPER(" + input.get(1) + ")");
            }
            // If the request function is CURRENT_DATE or CURDATE
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.CURRENT_DATE.name())
                    || fnName.equals(BigQuery.JDBCScalarFunctions.CURDATE.name()))
            {
                // Accepted with any number of children; any arguments are dropped.
                result.append("CAST(CURRENT_DATE() AS DATE)");
            }
            // If the request function is CURRENT_TIME
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.CURRENT_TIME.name()))
            {
                // CAST it back to TIME
                result
                        .append("CAST(CURRENT_TIME() AS TIME)");
            }
            // If the request function is CURRENT_TIMESTAMP
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.CURRENT_TIMESTAMP.name()))
            {
                // Legacy NOW() returns microseconds since the epoch, hence the USEC_TO_TIMESTAMP
                // wrapper. NOW below maps to the same text.
                result
                        .append("USEC_TO_TIMESTAMP(NOW())");
            }
            // If the request function is of CURTIME
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.CURTIME.name()))
            {
                result
                        .append("CAST(CURRENT_TIME() AS TIME)");
            }
            // If the request function is of DAYNAME
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.DAYNAME.name()) && 2 == input.size())
            {
                // Rewrite DATE/TIMESTAMP literal syntax, then cast the expression
                fixDateAndTimestampSyntax(input.get(1));
                // The fix rewrites input.get(1) in place, so it must run before the builder is
                // concatenated. Casting to STRING and then TIMESTAMP lets both date and timestamp
                // arguments reach the same legacy functions; %A is the full weekday name.
                result
                        .append(
                                "STRFTIME_UTC_USEC(TIMESTAMP(CAST(" + input.get(1) + " AS STRING)), \"%A\")");
            }
            // If the request function is of DAYOFMONTH
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.DAYOFMONTH.name())
                    && 2 == input.size())
            {
                fixDateAndTimestampSyntax(input.get(1));
                result
                        .append(
                                "DAY(TIMESTAMP(CAST(" + input.get(1) + " AS STRING)))");
            }
            // If the request function is of DAYOFYEAR
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.DAYOFYEAR.name())
                    && 2 == input.size())
            {
                fixDateAndTimestampSyntax(input.get(1));
                result
                        .append(
                                "DAYOFYEAR(TIMESTAMP(CAST(" + input.get(1) + " AS STRING)))");
            }
            // If the request function is of DAYOFWEEK
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.DAYOFWEEK.name())
                    && 2 == input.size())
            {
                fixDateAndTimestampSyntax(input.get(1));
                result
                        .append(
                                "DAYOFWEEK(TIMESTAMP(CAST(" + input.get(1) + " AS STRING)))");
            }
            // If the request function is of MONTH
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.MONTH.name()) && 2 == input.size())
            {
                // Perform the same operations but use the MONTH BigQuery function
                fixDateAndTimestampSyntax(input.get(1));
                result
                        .append(
                                "MONTH(TIMESTAMP(CAST(" + input.get(1) + " AS STRING)))");
            }
            // If the request function is of MONTHNAME
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.MONTHNAME.name())
                    && 2 == input.size())
            {
                fixDateAndTimestampSyntax(input.get(1));
                // %B is the full month name.
                result.append("STRFTIME_UTC_USEC(TIMESTAMP(CAST("
                        + input.get(1) + " AS STRING)), \"%B\")");
            }
            // If the request function is of NOW
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.NOW.name()))
            {
                result
                        .append("USEC_TO_TIMESTAMP(NOW())");
            }
            // If the request function is of QUARTER
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.QUARTER.name())
                    && 2 == input.size())
            {
                // Perform the same operations but use the QUARTER BigQuery function
                fixDateAndTimestampSyntax(input.get(1));
                result
                        .append(
                                "QUARTER(TIMESTAMP(CAST(" + input.get(1) + " AS STRING)))");
            }
            // If the request function is of TIMESTAMPDIFF
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.TIMESTAMPDIFF.name())
                    && 4 == input.size())
            {
                // If the first argument is SQL_TSI_DAY (i.e. number of days between the first
                // timestamp and second timestamp)
                if (input.get(1).toString().equals(JDBCTimestampInterval.SQL_TSI_DAY.name()))
                {
                    // DATEDIFF(timestamp1, timestamp2) gives timestamp1 - timestamp2,
                    // so the two timestamps are passed in reverse order

                    // These two functions will add the wrapper function for both timestamps if
                    // they're not already set
                    fixDateAndTimestampSyntax(input.get(2));
                    // Syntax is fixed before wrapping so that both steps act on the function-call
                    // form. The DATEDIFF text below reads these builders after they have been
                    // rewritten.
                    fixDateAndTimestampSyntax(input.get(3));

                    wrapTimestampExpression(input.get(2));
                    wrapTimestampExpression(input.get(3));

                    result
                            .append("DATEDIFF(" + input.get(3) + "," + input.get(2) + ")");
                }
                // Other intervals are passed through unchanged
                else
                {
                    result = originalExpression(input, result);
                }
            }
            // If the request function is of TIMESTAMPADD
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.TIMESTAMPADD.name())
                    && 4 == input.size())
            {
                // Constructed date time, fixed if date or time is used
                fixDateAndTimestampSyntax(input.get(3));
                // Wrapping expression in timestamp
                wrapTimestampExpression(input.get(3));

                // This will return an expression that is already upper case
                String intervalExpression = input.get(1).toString().toUpperCase();

                // The following are the supported JDBC SQL Intervals should be
                // translated to BigQuery statements
                // BigQuery has a 1:1 relationship so no operation is needed only append
                // SQL_TSI_SECOND, SQL_TSI_MINUTE, SQL_TSI_HOUR, SQL_TSI_DAY, SQL_TSI_MONTH,
                // SQL_TSI_YEAR
                if (intervalExpression.equals(JDBCTimestampInterval.SQL_TSI_SECOND.name())
                        || intervalExpression.equals(JDBCTimestampInterval.SQL_TSI_MINUTE.name())
                        || intervalExpression.equals(JDBCTimestampInterval.SQL_TSI_HOUR.name())
                        || intervalExpression.equals(JDBCTimestampInterval.SQL_TSI_DAY.name())
                        || intervalExpression.equals(JDBCTimestampInterval.SQL_TSI_MONTH.name())
                        || intervalExpression.equals(JDBCTimestampInterval.SQL_TSI_YEAR.name()))
                {
                    // The interval was upper-cased before lookup, so "sql_tsi_day" matches here;
                    // the TIMESTAMPDIFF check above compares without changing case.
                    result
                            .append("DATE_ADD(" + input.get(3) + "," + input.get(2) + ",\""
                                    + jdbcToBigQueryIntervalMap.get(intervalExpression) + "\")");
                }
                else if (intervalExpression.equals(JDBCTimestampInterval.SQL_TSI_WEEK.name()))
                {
                    // DATE_ADD function accepts "DAY" as input and you multiply count by 7 to
                    // achieve WEEK interval
                    result
                            .append("DATE_ADD(" + input.get(3) + "," + input.get(2) + "*7,\"DAY\")");
                }
                else if (intervalExpression.equals(JDBCTimestampInterval.SQL_TSI_QUARTER.name()))
                {
                    // DATE_ADD function accepts "MONTH" as input and you multiply count by 3 to
                    // achieve QUARTER interval
                    result
                            .append("DATE_ADD(" + input.get(3) + "," + input.get(2) + "*3,\"MONTH\")");
                }
                // Other intervals are passed through unchanged
                else
                {
                    result = originalExpression(input, result);
                }
            }
            // If the request function is of WEEK
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.WEEK.name()) && 2 == input.size())
            {
                // Perform the same operations but use the WEEK BigQuery function
                fixDateAndTimestampSyntax(input.get(1));
                result
                        .append("WEEK(TIMESTAMP(CAST( " + input.get(1) + " AS STRING)))");
            }
            // If the request function is of YEAR
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.YEAR.name()) && 2 == input.size())
            {
                // Perform the same operations but use the YEAR BigQuery function
                fixDateAndTimestampSyntax(input.get(1));
                result
                        .append("YEAR(TIMESTAMP(CAST(" + input.get(1) + " AS STRING)))");
            }
            // If the request function is of ATAN2
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.ATAN2.name()) && 3 == input.size())
            {
                // The arguments are passed to ATAN2 in reverse order
                result
                        .append("ATAN2(" + input.get(2) + "," + input.get(1) + ")");
            }
            // If the request function is of CEILING
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.CEILING.name())
                    && 2 == input.size())
            {
                result
                        .append("CEIL(" + input.get(1) + ")");
            }
            // If the request function is of COT
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.COT.name()) && 2 == input.size())
            {
                // COT is expressed as 1/TAN(x), so an argument whose tangent is 0 divides by zero
                // in the query.
                result
                        .append("1/TAN(" + input.get(1) + ")");
            }
            // If the request function is of MOD
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.MOD.name()) && 3 == input.size())
            {
                // Returns the remainder of the division
                result
                        .append(input.get(1) + " % " + input.get(2));
            }
            // If the request function is of POWER
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.POWER.name()) && 3 == input.size())
            {
                result
                        .append("POW(" + input.get(1) + "," + input.get(2) + ")");
            }
            // If the request function is of RAND
            else if (fnName.equals(BigQuery.JDBCScalarFunctions.RAND.name()))
            {
                // Accepted with any number of children; a seed argument is dropped.
                result
                        .append("RAND()");
            }
            // Non supported scalar functions are passed back as the original
            // function with its parameters
            else
            {
                result = originalExpression(input, result);
            }

            break;
        }
        // Unsupported escape types put marker text into the SQL instead of throwing, so the
        // failure surfaces when the server rejects the query.
        default:
            // Fallback--inform user this feature is not supported
            result.append("NOT IMPLEMENTED: ").append(type.toString());
            break;
        }

        return result;
    }

    /**
     * Rewrites literal syntax such as TIMESTAMP '...' and DATE '...' into the function
     * call forms TIMESTAMP('...') and DATE('...').
     *
     * @param expression
     *          The expression to rewrite in place
     */
    protected void fixDateAndTimestampSyntax(StringBuilder expression){
        // Handle the case for TIMESTAMP
        Matcher tsm =
                Pattern.compile(TIMESTAMP_PATTERN, Pattern.COMMENTS | Pattern.CASE_INSENSITIVE)
                        .matcher(expression);
        // The TIMESTAMP pass runs before the DATE pass, each on the whole expression. The patterns
        // are compiled again on every call.
        String result = tsm.replaceAll(TIMESTAMP_RESULT);

        // Handle the case for DATE
        Matcher dm =
                Pattern.compile(DATE_PATTERN, Pattern.COMMENTS | Pattern.CASE_INSENSITIVE)
                        .matcher(result);
        result = dm.replaceAll(DATE_RESULT);

        // Clean up expression and append result
        expression.setLength(0);
        // The caller's builder is overwritten in place; the FN branches depend on this because
        // they read input.get(n) after calling here.
        expression.append(result);
    }
}
