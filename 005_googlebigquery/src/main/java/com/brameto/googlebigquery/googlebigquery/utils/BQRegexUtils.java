package com.brameto.googlebigquery.googlebigquery.utils;

/**
 * Regex pattern builder for BigQuery scripts and queries.
 */
public class BQRegexUtils
{
    public static final String REGEX_ALTER_PATTERN = "ALTER"; 
    public static final String REGEX_BEGIN_PATTERN = "BEGIN"; 
    public static final String REGEX_CALL_PATTERN = "CALL"; 
    public static final String REGEX_CREATE_PATTERN = "CREATE"; 
    public static final String REGEX_COMMIT_PATTERN = "COMMIT"; 
    public static final String REGEX_DECLARE_PATTERN = "DECLARE"; 
    public static final String REGEX_DELETE_PATTERN = "DELETE"; 
    public static final String REGEX_DROP_PATTERN = "DROP"; 
    public static final String REGEX_EXECUTE_PATTERN = "EXECUTE"; 
    public static final String REGEX_EXPORT_PATTERN = "EXPORT"; 
    public static final String REGEX_EXTERNAL_PATTERN = "EXTERNAL"; 
    public static final String REGEX_IF_PATTERN = "IF"; 
    public static final String REGEX_INSERT_PATTERN = "INSERT"; 
    public static final String REGEX_LOOP_PATTERN = "LOOP"; 
    public static final String REGEX_LOOPBREAK_PATTERN = "BREAK"; 
    public static final String REGEX_LOOPCONTINUE_PATTERN = "CONTINUE"; 
    public static final String REGEX_LOOPITERATE_PATTERN = "ITERATE"; 
    public static final String REGEX_LOOPLEAVE_PATTERN = "LEAVE"; 
    public static final String REGEX_LOOPWHILE_PATTERN = "WHILE"; 
    public static final String REGEX_MERGE_PATTERN = "MERGE"; 
    public static final String REGEX_PROCEDURE_PATTERN = "PROCEDURE"; 
    public static final String REGEX_RAISE_PATTERN = "RAISE"; 
    public static final String REGEX_RETURN_PATTERN = "RETURN"; 
    public static final String REGEX_ROLLBACK_PATTERN = "ROLLBACK"; 
    public static final String REGEX_SELECT_PATTERN = "SELECT"; 
    public static final String REGEX_SET_PATTERN = "SET"; 
    public static final String REGEX_TRUNCATE_PATTERN = "TRUNCATE"; 
    public static final String REGEX_UPDATE_PATTERN = "UPDATE"; 
    public static final String REGEX_WITH_PATTERN = "WITH"; 
    /**
     * Matches a run of zero or more comments with the whitespace around them. "--" and "#"
     * comments run to the end of the line. Block comments are matched non-greedily, so one block
     * ends at the first closing marker, and (?s) lets them span lines. The whole pattern can match
     * the empty string.
     */
    public static final String REGEX_COMMENT_PATTERN = "(\\s*((--.*)|(#.*)|(?:\\/\\*(?s).*?\\*\\/))*\\s*)"; 
    public static final String REGEX_WHITESPACEPLUS_PATTERN = "(\\s)+";
    /**
     * A statement starts at the beginning of input, or after a semicolon followed by at least one
     * whitespace character, and may then carry comments. The trailing (?i) makes whatever keyword
     * is appended after it case-insensitive.
     */
    public static final String REGEX_PREFIX = "(^|;(\\s)+)(\\s*((--.*)|(#.*)|(?:\\/\\*(?s).*?\\*\\/))*\\s*)(?i)";
    /**
     * Unlike REGEX_PREFIX, the semicolon needs no following whitespace, and there is no
     * start-of-input alternative.
     */
    public static final String REGEX_SCRIPT_PREFIX = ";((\\s*((--.*)|(#.*)|(?:\\/\\*(?s).*?\\*\\/))*\\s*))?(?i)";
    /**
     * The comment alternative can match the empty string, so this suffix never requires a
     * character after the keyword.
     */
    public static final String REGEX_COMMENTORWHITESPACE_PATTERN = "((\\s)+|(\\s*((--.*)|(#.*)|(?:\\/\\*(?s).*?\\*\\/))*\\s*))";

    public static final String[] ddlRegex = {
        REGEX_ALTER_PATTERN, REGEX_CREATE_PATTERN, REGEX_DROP_PATTERN, REGEX_EXPORT_PATTERN,
    };

    public static final String[] dmlRegex = {
        REGEX_DELETE_PATTERN, REGEX_INSERT_PATTERN, REGEX_MERGE_PATTERN,
        REGEX_TRUNCATE_PATTERN, REGEX_UPDATE_PATTERN
    };

    public static final String[] queryRegex = {
        REGEX_SELECT_PATTERN, REGEX_WITH_PATTERN
    };

    public static final String[] scriptRegex =
        {
            REGEX_BEGIN_PATTERN, REGEX_CALL_PATTERN, REGEX_COMMIT_PATTERN, REGEX_DECLARE_PATTERN,
            REGEX_EXECUTE_PATTERN, REGEX_IF_PATTERN, REGEX_LOOP_PATTERN, REGEX_LOOPBREAK_PATTERN,
            REGEX_LOOPCONTINUE_PATTERN, REGEX_LOOPITERATE_PATTERN, REGEX_LOOPLEAVE_PATTERN,
            REGEX_LOOPWHILE_PATTERN, REGEX_RAISE_PATTERN, REGEX_RETURN_PATTERN,
            REGEX_ROLLBACK_PATTERN, REGEX_SET_PATTERN
        };

    /**
     * Generates a regex for matching BigQuery DDL queries.
     *
     * @return DDL query regex.
     */
    public static String buildDdlRegex()
    {
        StringBuilder regexBuilder = new StringBuilder();
        // The prefix must come before the keywords so that its (?i) applies to them.
        regexBuilder.append(REGEX_PREFIX);
        buildOrBlock(regexBuilder, ddlRegex);
        regexBuilder.append(REGEX_COMMENTORWHITESPACE_PATTERN);
        return regexBuilder.toString();
    }

    /**
     * Generates a regex for matching BigQuery DML queries.
     *
     * @return DML query regex.
     */
    public static String buildDmlRegex()
    {
        StringBuilder regexBuilder = new StringBuilder();
        regexBuilder.append(REGEX_PREFIX);
        buildOrBlock(regexBuilder, dmlRegex);
        regexBuilder.append(REGEX_COMMENTORWHITESPACE_PATTERN);
        return regexBuilder.toString();
    }

    /**
     * Given a string builder, appends an or block on a set of patterns (pattern1|pattern2|pattern3).
     * @param stringBuilder String builder to append this or block to.
     * @param patterns Set of patterns to include in the or block.
     */
    public static void buildOrBlock(StringBuilder stringBuilder, String[] patterns)
    {
        // At least two patterns are required, but this is checked only when assertions are
        // enabled. A single pattern still yields "(X)".
        assert patterns.length >=2;
        // For example, {"SELECT", "WITH"} becomes "(SELECT|WITH)".
        stringBuilder.append('(' + patterns[0]);
        for (int i = 1; patterns.length > i; i++)
        {
            stringBuilder.append('|' + patterns[i]);
        }
        stringBuilder.append(')');
    }

    /**
     * Returns a regex used for BigQuery scripts.
     * Two alternatives are created:
     *      the first matches the start of the text or a semicolon followed by whitespace and comments, followed by one of the scriptRegex patterns
     *      the second matches a semicolon followed by optional comments, followed by a query/DDL/DML/script pattern
     * @return Script regex
     */
    public static String buildScriptRegex()
    {
        StringBuilder regexBuilder = new StringBuilder();
        // The parentheses keep the first alternative's prefix and keywords together, so the
        // top-level '|' splits only the two alternatives.
        regexBuilder.append("(");
        regexBuilder.append(REGEX_PREFIX);
        buildOrBlock(regexBuilder, scriptRegex);
        regexBuilder.append(")");
        regexBuilder.append("|");
        // In the second alternative, query, DDL and DML keywords are recognised only after a
        // semicolon. Script keywords appear in both alternatives.
        regexBuilder.append(REGEX_SCRIPT_PREFIX);
        regexBuilder.append("(");
        buildOrBlock(regexBuilder, queryRegex);
        regexBuilder.append("|");
        buildOrBlock(regexBuilder, ddlRegex);
        regexBuilder.append("|");
        buildOrBlock(regexBuilder, dmlRegex);
        regexBuilder.append("|");
        buildOrBlock(regexBuilder, scriptRegex);
        regexBuilder.append(")");
        return regexBuilder.toString();
    }
}
