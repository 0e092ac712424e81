package com.brameto.googlebigquery.support;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the JDBC escape clauses of a SQL statement ({fn ...}, {d ...}, {t ...}, {ts ...},
 * {oj ...}, {limit ...}) and its parameter markers through an IReplacer.
 * <p>
 * Escapes may nest; inner ones are rewritten first. String literals (including BigQuery's
 * triple-quoted ones), backquoted identifiers and comments are copied unchanged. Other escapes
 * ({call ...}, {?= call ...}, {escape ...}, ...) and malformed escapes are copied as written.
 */
public class JDBCEscaper
{
    /** Splits the body of a {limit ...} escape into the limit and the offset. */
    private static final Pattern LIMIT_OFFSET_PATTERN =
        Pattern.compile("^(.+?)\\s+offset\\s+(.+)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Constructor.
     */
    public JDBCEscaper()
    {
    }

    /**
     * Rewrites the escape clauses and parameter markers of a SQL statement.
     *
     * @param in_replacer The replacer that builds the text of each escape clause.
     * @param in_sql      The SQL statement.
     * @return The rewritten SQL statement.
     */
    public String Apply(IReplacer in_replacer, String in_sql)
    {
        // A null statement comes back as null without touching the replacer; an empty one comes
        // back empty.
        if (null == in_sql)
        {
            return null;
        }
        // A fresh Rewriter holds the position and the failed escapes, so nothing carries over
        // between calls.
        return new Rewriter(in_replacer, in_sql).rewrite();
    }

    /**
     * The state of the rewriting of one statement.
     */
    private static final class Rewriter
    {
        private final IReplacer m_replacer;

        private final String m_sql;

        private final int m_length;

        /** The position of the next character to read. */
        private int m_pos;

        /** The positions of the '{' that do not start a valid escape. */
        private final Set<Integer> m_failedEscapes = new HashSet<Integer>();

        private Rewriter(IReplacer in_replacer, String in_sql)
        {
            m_replacer = in_replacer;
            m_sql = in_sql;
            m_length = in_sql.length();
            m_pos = 0;
        }

        /**
         * @return The rewritten statement.
         */
        private String rewrite()
        {
            // The top-level scan has no terminators, so it runs to the end. A stray '}' or ')'
            // there is copied as text.
            StringBuilder result = new StringBuilder(m_length);
            scan(result, "");
            return result.toString();
        }

        /**
         * Copies the text from the current position, rewriting escapes and parameter markers,
         * until one of the terminators is met ('}' anywhere, ',' and ')' only outside
         * parentheses and brackets). The terminator is not consumed.
         *
         * @param out_text        Receives the rewritten text.
         * @param in_terminators  The characters that end the text.
         * @return The terminator met, or -1 at the end of the statement.
         */
        private int scan(StringBuilder out_text, String in_terminators)
        {
            // depth counts open '(' and '['. Because of it, the comma inside g(a, b) in {fn f(g(a,
            // b), c)} does not end the current argument.
            int depth = 0;
            while (m_pos < m_length)
            {
                char c = m_sql.charAt(m_pos);
                // '}' ends the text at any depth, so an unbalanced '(' inside an escape cannot run
                // past its closing brace.
                if ((-1 != in_terminators.indexOf(c)) && ((0 == depth) || ('}' == c)))
                {
                    return c;
                }

                // A literal or comment is copied whole here, so a '?', brace, comma or parenthesis
                // inside it is never tested.
                int end = skipLiteralOrComment(m_pos);
                if (-1 != end)
                {
                    out_text.append(m_sql, m_pos, end);
                    m_pos = end;
                }
                else if ('?' == c)
                {
                    // Each '?' outside literals and comments is handed to the replacer with no
                    // children.
                    out_text.append(
                        m_replacer.replace(EscapeTypes.PARAM, new ArrayList<StringBuilder>()));
                    ++m_pos;
                }
                else if ('{' == c)
                {
                    StringBuilder replacement = parseEscape();
                    // On failure only the '{' is copied and scanning goes on from the next
                    // character. That way escapes nested in a malformed one are still rewritten.
                    if (null == replacement)
                    {
                        out_text.append(c);
                        ++m_pos;
                    }
                    else
                    {
                        out_text.append(replacement);
                    }
                }
                else
                {
                    if (('(' == c) || ('[' == c))
                    {
                        ++depth;
                    }
                    else if (((')' == c) || (']' == c)) && (0 < depth))
                    {
                        --depth;
                    }
                    out_text.append(c);
                    ++m_pos;
                }
            }
            return -1;
        }

        /**
         * Parses the escape whose '{' is at the current position and moves past it.
         *
         * @return Its replacement, or null (position unchanged) if it is not a valid escape.
         */
        private StringBuilder parseEscape()
        {
            int start = m_pos;
            // A '{' that already failed is not parsed again. When an outer escape fails and is
            // rescanned as text, this keeps each nested '{' from being reparsed once per enclosing
            // level.
            if (m_failedEscapes.contains(start))
            {
                return null;
            }

            m_pos = start + 1;
            skipWhitespace();
            int keywordStart = m_pos;
            while ((m_pos < m_length) && isIdentifierChar(m_sql.charAt(m_pos)))
            {
                ++m_pos;
            }
            // The keyword is matched case-insensitively with Locale.ROOT, so {FN ...} and {Ts ...}
            // work under any default locale. Whitespace after '{' is allowed.
            String keyword = m_sql.substring(keywordStart, m_pos).toLowerCase(Locale.ROOT);

            StringBuilder replacement;
            switch (keyword)
            {
                case "fn":
                    replacement = parseFunction();
                    break;

                case "d":
                    replacement = parseLiteral(EscapeTypes.DATE);
                    break;

                case "t":
                    replacement = parseLiteral(EscapeTypes.TIME);
                    break;

                case "ts":
                    replacement = parseLiteral(EscapeTypes.TIMESTAMP);
                    break;

                case "oj":
                    replacement = parseOuterJoin();
                    break;

                case "limit":
                    replacement = parseLimit();
                    break;

                // An empty or other keyword, such as {call ...} or {?= call ...}, is copied as
                // written.
                default:
                    replacement = copyEscape(start);
                    break;
            }

            // m_pos goes back to the '{' so the caller can copy it as a plain character.
            if (null == replacement)
            {
                m_failedEscapes.add(start);
                m_pos = start;
            }
            return replacement;
        }

        /**
         * Parses "name(arg, ...)}" of a {fn ...} escape.
         *
         * @return The replacement, or null if malformed.
         */
        private StringBuilder parseFunction()
        {
            skipWhitespace();
            int nameStart = m_pos;
            while ((m_pos < m_length) && isIdentifierChar(m_sql.charAt(m_pos)))
            {
                ++m_pos;
            }
            // The name must be letters, digits or '_'; anything else, such as a dot, makes the
            // escape malformed.
            if (nameStart == m_pos)
            {
                return null;
            }

            ArrayList<StringBuilder> children = new ArrayList<StringBuilder>();
            children.add(new StringBuilder(m_sql.substring(nameStart, m_pos)));

            skipWhitespace();
            if (!consume('('))
            {
                return null;
            }

            while (true)
            {
                StringBuilder argument = new StringBuilder();
                // Each argument has its nested escapes and '?' rewritten. A '}' or the end of the
                // statement before ')' makes the escape malformed.
                int terminator = scan(argument, ",)}");
                if ((',' != terminator) && (')' != terminator))
                {
                    return null;
                }
                ++m_pos;
                children.add(trim(argument));
                if (')' == terminator)
                {
                    break;
                }
            }

            // A function without arguments leaves a single empty argument.
            if ((2 == children.size()) && (0 == children.get(1).length()))
            {
                // {fn now()} gives children [now] and {fn f(a)} gives [f, a]. Only a lone empty
                // argument is dropped: {fn f(,)} keeps both of its empty ones.
                children.remove(1);
            }

            if (!closeEscape())
            {
                return null;
            }
            // {fn concat(a, 'x')} gives children [concat, a, 'x'], each argument trimmed.
            return m_replacer.replace(EscapeTypes.FN, children);
        }

        /**
         * Parses "'literal'}" of a {d ...}, {t ...} or {ts ...} escape.
         *
         * @param in_type The kind of literal.
         * @return The replacement, or null if malformed.
         */
        private StringBuilder parseLiteral(EscapeTypes in_type)
        {
            skipWhitespace();
            // Both ' and " open the literal. The quotes stay in the child, so a replacer writes
            // the type's toString(), e.g. "DATE ", directly before it.
            if ((m_pos >= m_length)
                || (('\'' != m_sql.charAt(m_pos)) && ('"' != m_sql.charAt(m_pos))))
            {
                return null;
            }
            int end = skipQuoted(m_pos);
            // An unclosed literal makes the escape malformed, whereas scan lets one run to the end
            // of the statement.
            if (-1 == end)
            {
                return null;
            }

            ArrayList<StringBuilder> children = new ArrayList<StringBuilder>();
            children.add(new StringBuilder(m_sql.substring(m_pos, end)));
            m_pos = end;

            if (!closeEscape())
            {
                return null;
            }
            return m_replacer.replace(in_type, children);
        }

        /**
         * Parses "outer join}" of a {oj ...} escape.
         *
         * @return The replacement, or null if malformed.
         */
        private StringBuilder parseOuterJoin()
        {
            StringBuilder body = new StringBuilder();
            // The body is scanned with '}' as its only terminator, so escapes and '?' inside {oj
            // ...} are rewritten before the replacer sees it.
            if ('}' != scan(body, "}"))
            {
                return null;
            }
            ++m_pos;

            ArrayList<StringBuilder> children = new ArrayList<StringBuilder>();
            children.add(trim(body));
            return m_replacer.replace(EscapeTypes.OUTERJOIN, children);
        }

        /**
         * Parses "rows [offset row_offset]}" of a {limit ...} escape.
         *
         * @return The replacement, or null if malformed.
         */
        private StringBuilder parseLimit()
        {
            StringBuilder body = new StringBuilder();
            if ('}' != scan(body, "}"))
            {
                return null;
            }
            ++m_pos;

            String text = body.toString().trim();
            // {limit } with an empty body is malformed and is left as written.
            if (text.isEmpty())
            {
                return null;
            }

            ArrayList<StringBuilder> children = new ArrayList<StringBuilder>();
            // "10 OFFSET 20" gives [10, 20] and "10" gives [10]. The lazy first group splits at
            // the first "offset" that has whitespace on both sides. The body is already rewritten,
            // so a '?' there has been replaced.
            Matcher matcher = LIMIT_OFFSET_PATTERN.matcher(text);
            if (matcher.matches())
            {
                children.add(new StringBuilder(matcher.group(1).trim()));
                children.add(new StringBuilder(matcher.group(2).trim()));
            }
            else
            {
                children.add(new StringBuilder(text));
            }
            return m_replacer.replace(EscapeTypes.LIMIT_OFFSET, children);
        }

        /**
         * Copies an escape that is not rewritten, as written, up to its matching '}'.
         *
         * @param in_start The position of its '{'.
         * @return The escape, or null if it has no matching '}'.
         */
        private StringBuilder copyEscape(int in_start)
        {
            int depth = 0;
            int i = in_start;
            // depth counts braces outside literals and comments: the first '{' makes it 1, and the
            // matching '}' brings it back to 0. Nothing inside, not even a '?', is rewritten.
            while (i < m_length)
            {
                int end = skipLiteralOrComment(i);
                if (-1 != end)
                {
                    i = end;
                    continue;
                }

                char c = m_sql.charAt(i);
                if ('{' == c)
                {
                    ++depth;
                }
                else if (('}' == c) && (0 == --depth))
                {
                    m_pos = i + 1;
                    return new StringBuilder(m_sql.substring(in_start, m_pos));
                }
                ++i;
            }
            // With no matching '}' the escape counts as malformed.
            return null;
        }

        /**
         * @param in_index A position in the statement.
         * @return The position after the string literal, quoted identifier or comment that
         *         starts there (the end of the statement if it is not closed), or -1 if none
         *         starts there.
         */
        private int skipLiteralOrComment(int in_index)
        {
            char c = m_sql.charAt(in_index);
            if (('\'' == c) || ('"' == c) || ('`' == c))
            {
                // An unclosed quote runs to the end of the statement, so the rest is copied
                // unchanged.
                int end = skipQuoted(in_index);
                return (-1 == end) ? m_length : end;
            }
            if (('#' == c) || m_sql.startsWith("--", in_index))
            {
                // A '#' or '--' comment ends before the line break, which is then copied as
                // ordinary text.
                int end = in_index;
                while ((end < m_length)
                    && ('\n' != m_sql.charAt(end))
                    && ('\r' != m_sql.charAt(end)))
                {
                    ++end;
                }
                return end;
            }
            if (m_sql.startsWith("/*", in_index))
            {
                int end = m_sql.indexOf("*/", in_index + 2);
                return (-1 == end) ? m_length : (end + 2);
            }
            return -1;
        }

        /**
         * @param in_index The position of a quote (', ", or `).
         * @return The position after the closing quote (''' or """ for a triple-quoted
         *         string), or -1 if it is not closed. A backslash escapes the next character.
         */
        private int skipQuoted(int in_index)
        {
            char quote = m_sql.charAt(in_index);
            String closing = String.valueOf(quote);
            // ''' and """ open a triple-quoted string that only the same three quotes close;
            // backquotes have no triple form. '' followed by anything other than a quote is an
            // empty string.
            if (('`' != quote) && m_sql.startsWith(closing + quote + quote, in_index))
            {
                closing = closing + quote + quote;
            }

            int i = in_index + closing.length();
            while (i < m_length)
            {
                // A backslash skips the next character, so a backslash-quote does not close the
                // literal. i may pass m_length here, which ends the loop with -1.
                if ('\\' == m_sql.charAt(i))
                {
                    i += 2;
                }
                else if (m_sql.startsWith(closing, i))
                {
                    return i + closing.length();
                }
                else
                {
                    ++i;
                }
            }
            return -1;
        }

        /**
         * Moves past the whitespace and the '}' that close an escape.
         *
         * @return True if the '}' was found.
         */
        private boolean closeEscape()
        {
            // Whitespace is allowed before the closing '}'.
            skipWhitespace();
            return consume('}');
        }

        /**
         * Moves past the given character if it is at the current position.
         *
         * @param in_char The character.
         * @return True if it was there.
         */
        private boolean consume(char in_char)
        {
            if ((m_pos < m_length) && (in_char == m_sql.charAt(m_pos)))
            {
                ++m_pos;
                return true;
            }
            return false;
        }

        private void skipWhitespace()
        {
            while ((m_pos < m_length) && Character.isWhitespace(m_sql.charAt(m_pos)))
            {
                ++m_pos;
            }
        }

        private static boolean isIdentifierChar(char in_char)
        {
            // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
            return Character.isLetterOrDigit(in_char) || ('_' == in_char);
        }

        private static StringBuilder trim(StringBuilder in_text)
        {
            // String.trim drops leading and trailing characters up to U+0020, control characters
            // included.
            return new StringBuilder(in_text.toString().trim());
        }
    }
}
