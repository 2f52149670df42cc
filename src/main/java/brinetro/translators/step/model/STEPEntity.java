/*
 * Parses the text of one STEP entity instance into a type name and a tree of parameters, where
 * each parameter is either a raw String token or a nested List. parse strips an outer pair of
 * parentheses, then reads one or more TYPE(params) groups in sequence, so a complex instance such
 * as "(A(1) B(2))" yields both groups. Each group's argument text goes through parseParameters,
 * which recurses into nested lists. Both methods rely on findClosingParen to skip parentheses
 * inside quoted strings. The first group becomes the primary type, parameters and name; the fields
 * are only filled in by parse.
 */
package brinetro.translators.step.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a parsed STEP entity - a line like #123=TYPE(params);
 */
public class STEPEntity {

    /**
     * Taken as given by the caller of parse; it is never read from the content text.
     */
    private String id;
    private String type;
    /**
     * Parameters of the first parsed group; stays null if no TYPE(params) group could be read.
     */
    private List<Object> parameters;
    private String name;
    /**
     * Parallel to allParameters: entry i of one belongs to entry i of the other, in the order the
     * groups appear.
     */
    private List<String> allTypes = new ArrayList<>();
    private List<List<Object>> allParameters = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public String getName() {
        return name;
    }

    public Object getParameter(final int index) {
        // A missing list or an out-of-range index yields null instead of throwing.
        if (parameters != null && index >= 0 && index < parameters.size()) {
            return parameters.get(index);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public List<Object> getListParameter(final int index) {
        final Object param = getParameter(index);
        // parseParameters only ever produces Strings and Lists, so null here means the parameter
        // is absent.
        if (param instanceof List) {
            return (List<Object>) param;
        }
        else if (param instanceof String) {
            final String paramStr = (String) param;
            // A string wrapped in parentheses is parsed on demand; any other string is wrapped, so
            // "#5" gives the immutable list ["#5"].
            if (paramStr.startsWith("(") && paramStr.endsWith(")")) {
                final String inner = paramStr.substring(1, paramStr.length() - 1);
                return parseParameters(inner.trim());
            }
            return Collections.singletonList(param);
        }
        return null;
    }

    public List<String> getAllTypes() {
        return allTypes;
    }

    public List<Object> getParametersForType(final String type) {
        // indexOf uses exact, case-sensitive equality, so a type that appears twice only ever
        // returns its first group's parameters.
        final int index = allTypes.indexOf(type);
        if (index != -1) {
            return allParameters.get(index);
        }
        return null;
    }

    public static STEPEntity parse(final String id, final String content) {
        final STEPEntity entity = new STEPEntity();
        entity.id = id;

        String trimmedContent = content.trim();
        // Unwraps the complex-instance form; for "(A(1) B('x'))" this leaves "A(1) B('x')", giving
        // allTypes [A, B], type A and parameters ["1"].
        if (trimmedContent.startsWith("(") && trimmedContent.endsWith(")")) {
            trimmedContent = trimmedContent.substring(1, trimmedContent.length() - 1).trim();
        }

        int index = 0;
        while (index < trimmedContent.length()) {
            while (index < trimmedContent.length() && Character.isWhitespace(trimmedContent.charAt(index))) {
                index++;
            }
            if (index >= trimmedContent.length()) {
                break;
            }

            final int typeStart = index;
            // The type name ends at whitespace or at '(', so "A (1)" and "A(1)" read alike.
            while (index < trimmedContent.length() && !Character.isWhitespace(trimmedContent.charAt(index)) && trimmedContent.charAt(index) != '(') {
                index++;
            }
            final String type = trimmedContent.substring(typeStart, index).trim();

            while (index < trimmedContent.length() && Character.isWhitespace(trimmedContent.charAt(index))) {
                index++;
            }

            // A name with no '(' after it ends parsing, and any text after it is dropped.
            if (index >= trimmedContent.length() || trimmedContent.charAt(index) != '(') {
                break;
            }

            final int paramsStart = index + 1;
            final int paramsEnd = findClosingParen(trimmedContent, index);
            // An unmatched '(' ends parsing without recording this group.
            if (paramsEnd == -1) {
                break;
            }

            final String paramsContent = trimmedContent.substring(paramsStart, paramsEnd).trim();
            final List<Object> params = parseParameters(paramsContent);

            entity.allTypes.add(type);
            entity.allParameters.add(params);

            // Only the first group sets the primary fields; later groups are reachable only
            // through getAllTypes and getParametersForType.
            if (entity.type == null) {
                entity.type = type;
                entity.parameters = params;
                entity.name = extractName(params);
            }

            index = paramsEnd + 1;
            // Groups may be separated by any mix of commas and whitespace.
            while (index < trimmedContent.length() && (Character.isWhitespace(trimmedContent.charAt(index)) || trimmedContent.charAt(index) == ',')) {
                index++;
            }
        }

        return entity;
    }

    /**
     * Returns the first parameter with its outer quotes removed, or null if it is not a quoted
     * string; "'Part 1'" gives Part 1.
     */
    static String extractName(final List<Object> params) {
        if (!params.isEmpty()) {
            final Object firstParam = params.get(0);
            if (firstParam instanceof String) {
                final String firstParamStr = (String) firstParam;
                // A doubled quote stands for one: 'it''s' gives it's.
                if (firstParamStr.startsWith("'") && firstParamStr.endsWith("'")) {
                    return firstParamStr.substring(1, firstParamStr.length() - 1).replace("''", "'");
                }
            }
        }
        return null;
    }

    /**
     * Splits at top-level commas; "#1,('a',2),$" gives ["#1", ["'a'", "2"], "$"]. Quoted strings
     * keep their quotes and doubled quotes, and extractName undoes both.
     */
    static List<Object> parseParameters(final String params) {
        final List<Object> result = new ArrayList<>();
        final int len = params.length();
        int index = 0;

        while (index < len) {
            // Skip whitespace
            while (index < len && Character.isWhitespace(params.charAt(index))) {
                index++;
            }
            if (index >= len) {
                break;
            }

            char c = params.charAt(index);

            if (c == '(') {
                // Parse nested list
                final int end = findClosingParen(params, index);
                if (end == -1) {
                    // With an unmatched '(' the rest of the text is kept as one raw string, and
                    // parsing stops.
                    result.add(params.substring(index).trim());
                    break;
                }
                final String subParams = params.substring(index + 1, end);
                final List<Object> subList = parseParameters(subParams.trim());
                result.add(subList);
                index = end + 1;
            }
            else if (c == '\'') {
                // Parse string (handle escaped quotes - '' becomes ')
                final StringBuilder sb = new StringBuilder();
                // The opening quote is kept in the result; a string with no closing quote runs to
                // the end of the input.
                sb.append(c);
                index++;
                while (index < len) {
                    c = params.charAt(index);
                    sb.append(c);
                    if (c == '\'') {
                        // Check if it's an escaped quote ''
                        if (index + 1 < len && params.charAt(index + 1) == '\'') {
                            // Add the second quote and continue
                            sb.append('\'');
                            index += 2;
                            continue;
                        }
                        else {
                            // Single quote - end of string
                            index++;
                            break;
                        }
                    }
                    index++;
                }
                result.add(sb.toString());
            }
            else if (c == ',') {
                // Skip comma
                index++;
                continue;
            }
            else {
                // Parse token (reference, number, enum, etc.)
                final int tokenStart = index;
                // A token stops at '(' as well as at ','. A typed value such as
                // "LENGTH_MEASURE(2.)" therefore becomes two entries: "LENGTH_MEASURE" and then
                // ["2."].
                while (index < len && params.charAt(index) != ',' && params.charAt(index) != '(' && params.charAt(index) != ')') {
                    index++;
                }
                // Only the ends are trimmed, so inner spaces stay part of the token.
                final String token = params.substring(tokenStart, index).trim();
                if (!token.isEmpty()) {
                    result.add(token);
                }
            }

            // Skip trailing comma, whitespace and a stray ')', which no branch would consume
            while (index < len && (params.charAt(index) == ',' || params.charAt(index) == ')' || Character.isWhitespace(params.charAt(index)))) {
                index++;
            }
        }

        return result;
    }

    /**
     * start must point at '('. Returns the index of its matching ')', or -1; for "A(B(1),2)" from
     * 1 it returns 8. Parentheses inside quoted strings do not count (a doubled '' quote flips
     * twice).
     */
    static int findClosingParen(final String s, final int start) {
        // depth rises to 1 at the opening '(' itself, so start must point at one. For "('a)')"
        // from 0, the quoted ')' is skipped and 5 is returned.
        int depth = 0;
        boolean quoted = false;
        for (int i = start; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            }
            else if (c == '(' && !quoted) {
                depth++;
            }
            else if (c == ')' && !quoted) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }
}
