/*
 * Builds regular-expression source strings that recognise SQL text by its leading keyword as DDL,
 * DML or script. Keyword constants are grouped into arrays, buildOrBlock turns an array into a
 * parenthesised alternation, and each build method wraps those alternations in shared patterns
 * that skip whitespace and comments. The builders return plain strings; compiling and matching are
 * left to the caller.
 */
package com.brameto.googlebigquery.googlebigquery.utils;

public class BQRegexUtils {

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
    public static final String REGEX_GRANT_PATTERN = "GRANT";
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
    public static final String REGEX_REVOKE_PATTERN = "REVOKE";
    public static final String REGEX_ROLLBACK_PATTERN = "ROLLBACK";
    public static final String REGEX_SELECT_PATTERN = "SELECT";
    public static final String REGEX_SET_PATTERN = "SET";
    public static final String REGEX_TRUNCATE_PATTERN = "TRUNCATE";
    public static final String REGEX_UPDATE_PATTERN = "UPDATE";
    public static final String REGEX_WITH_PATTERN = "WITH";
    public static final String REGEX_WHITESPACESTAR_PATTERN = "(\\s)*";
    /**
     * Matches a run of whitespace mixed with line comments starting with "--" or "#" and block
     * comments; (?s) lets the block comment span lines, and the lazy .*? stops at the first
     * closing marker. A line comment that ends the text with no newline is not consumed.
     */
    public static final String REGEX_COMMENT_PATTERN =
            "((\\s)*((--.*\\n)|(#.*\\n)|" +
            "(?:\\/\\*(?s).*?\\*\\/))*(\\s)*)";
    /**
     * Anchors at the start of the text or just after a semicolon, skips the comment run, and the
     * trailing (?i) makes every keyword appended after it match in any case, so "select" matches
     * SELECT.
     */
    public static final String REGEX_PREFIX =
            "(^|;)((\\s)*((--.*\\n)|(#.*\\n)|" +
            "(?:\\/\\*(?s).*?\\*\\/))*(\\s)*)(?i)";
    /**
     * Unlike REGEX_PREFIX, the semicolon is required and the comment run is optional, so this only
     * matches a keyword that begins a later statement.
     */
    public static final String REGEX_SCRIPT_PREFIX =
            ";(((\\s)*((--.*\\n)|(#.*\\n)|" +
            "(?:\\/\\*(?s).*?\\*\\/))*(\\s)*))?(?i)";
    /**
     * Both alternatives can match the empty string, so as a suffix it takes trailing whitespace or
     * comments when present without requiring any.
     */
    public static final String REGEX_COMMENTORWHITESPACE_PATTERN =
            "((\\s)*|((\\s)*((--.*\\n)|(#.*\\n)|" +
            "(?:\\/\\*(?s).*?\\*\\/))*(\\s)*))";

    /**
     * Keywords carry no word boundary, so an entry also matches the start of a longer word, as SET
     * does at the start of SETTINGS.
     */
    public static final String []ddlRegex = {REGEX_ALTER_PATTERN, REGEX_CREATE_PATTERN,
            REGEX_DROP_PATTERN, REGEX_EXPORT_PATTERN,
            REGEX_GRANT_PATTERN, REGEX_REVOKE_PATTERN};
    public static final String []dmlRegex = {REGEX_DELETE_PATTERN, REGEX_INSERT_PATTERN,
            REGEX_MERGE_PATTERN, REGEX_TRUNCATE_PATTERN,
            REGEX_UPDATE_PATTERN};
    public static final String []queryRegex = {REGEX_SELECT_PATTERN, REGEX_WITH_PATTERN};
    public static final String []scriptRegex = {REGEX_BEGIN_PATTERN, REGEX_CALL_PATTERN,
            REGEX_COMMIT_PATTERN,
            REGEX_DECLARE_PATTERN, REGEX_EXECUTE_PATTERN, REGEX_IF_PATTERN,
            REGEX_LOOP_PATTERN, REGEX_LOOPBREAK_PATTERN,
            REGEX_LOOPCONTINUE_PATTERN, REGEX_LOOPITERATE_PATTERN,
            REGEX_LOOPLEAVE_PATTERN, REGEX_LOOPWHILE_PATTERN,
            REGEX_RAISE_PATTERN, REGEX_RETURN_PATTERN,
            REGEX_ROLLBACK_PATTERN, REGEX_SET_PATTERN};


    public static String buildDdlRegex()
    {
        StringBuilder queryBuilder = new StringBuilder();

        // regex prefix to check for beginning of query and any leading
        // whitespaces and comments
        queryBuilder.append(REGEX_PREFIX);

        // regex to check for OR block of all DDL command keywords
        buildOrBlock(queryBuilder, ddlRegex);

        // regex suffix to check for any trailing whitespaces and comments
        queryBuilder.append(REGEX_COMMENTORWHITESPACE_PATTERN);

        return queryBuilder.toString();
    }

    public static String buildDmlRegex()
    {
        StringBuilder queryBuilder = new StringBuilder();

        // regex prefix to check for beginning of query and any leading
        // whitespaces and comments
        queryBuilder.append(REGEX_PREFIX);

        // regex to check for OR block of all DML command keywords
        buildOrBlock(queryBuilder, dmlRegex);

        // regex suffix to check for any trailing whitespaces and comments
        queryBuilder.append(REGEX_COMMENTORWHITESPACE_PATTERN);

        return queryBuilder.toString();
    }

    public static void buildOrBlock(StringBuilder queryBuilder,
            String[] block)
    {
        // An empty array fails on block[0] even with assertions disabled; a single entry yields
        // "(X)".
        assert(block.length >= 2);

        // For queryRegex this appends "(SELECT|WITH)".
        queryBuilder.append('(');
        queryBuilder.append(block[0]);
        for (int i = 1; block.length > i; i++)
        {
            queryBuilder.append('|');
            queryBuilder.append(block[i]);
        }
        queryBuilder.append(')');
    }

    public static String buildScriptRegex() {
        StringBuilder queryBuilder = new StringBuilder();
        // This group keeps the (?i) from REGEX_PREFIX scoped to the first alternative and makes
        // that alternative one capture group.
        queryBuilder.append("(");

        // regex prefix to check for beginning of query and any leading
        // whitespaces and comments
        queryBuilder.append(REGEX_PREFIX);

        // regex to check for OR block of all script command keywords
        buildOrBlock(queryBuilder, scriptRegex);
        queryBuilder.append(")");

        // The second alternative accepts any known keyword after a semicolon, so "SELECT 1; SELECT
        // 2" matches as a script through ";" and the second SELECT, while a lone "SELECT 1" does
        // not.
        queryBuilder.append("|");

        // regex script prefix to check for following a terminating statement
        // delimiter. Any leading whitespaces and comments are ignored
        queryBuilder.append(REGEX_SCRIPT_PREFIX);
        queryBuilder.append("(");
        buildOrBlock(queryBuilder, queryRegex);
        queryBuilder.append("|");
        buildOrBlock(queryBuilder, ddlRegex);
        queryBuilder.append("|");
        buildOrBlock(queryBuilder, dmlRegex);
        queryBuilder.append("|");
        buildOrBlock(queryBuilder, scriptRegex);
        queryBuilder.append(")");

        return queryBuilder.toString();
    }
}
