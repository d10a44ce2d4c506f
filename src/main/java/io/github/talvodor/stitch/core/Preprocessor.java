package io.github.talvodor.stitch.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settles a shader's preprocessor conditionals so that only the taken branches are left in the source.
 *
 * <p>Comments are stripped, line continuations are spliced, and every conditional directive becomes an
 * empty line, so the line count of the source is kept. A {@code #if} that cannot be evaluated throws.
 *
 * <p>A {@code GL_} name that nothing has {@code #define}d is treated as an extension and answered from the
 * given extension set; without one, asking for it throws. {@code GL_ES} and the {@code _profile} names are
 * never extensions. Other names that are not defined evaluate to {@code 0}.
 *
 * <p>{@code #version} defines {@code __VERSION__} and {@code GL_core_profile} or
 * {@code GL_compatibility_profile}, the profile defaulting to core.
 */
public final class Preprocessor {
    /**
     * The directive name may be empty, as in a bare #. Such a line is not conditional and passes
     * through like any other live line.
     */
    private static final Pattern DIRECTIVE = Pattern.compile("^\\s*#\\s*(\\w*)\\s*(.*)$");
    private static final Pattern VERSION = Pattern.compile("^\\s*(\\d+)\\s*(\\w*)");
    private static final Pattern DEFINE = Pattern.compile("^(\\w+)(\\()?\\s*(.*)$");

    private Preprocessor() {
    }

    /**
     * Returns {@code source} with comments stripped, every inactive line blanked and every conditional
     * directive replaced by an empty line. Lines are never added or removed, so line numbers survive.
     */
    public static String resolve(String source, Set<String> extensions) {
        String[] lines = joinContinuations(stripComments(source));
        Map<String, String> macros = new HashMap<>();
        Set<String> functionMacros = new HashSet<>();
        // One entry per open #if: { enclosing level live, a branch already taken, this branch live
        // }.
        List<boolean[]> stack = new ArrayList<>();

        StringBuilder out = new StringBuilder(source.length());
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // This is read before the directive is handled. So #elif, #else and #endif see the
            // state of the branch they close, and a #define applies only where its own line
            // survives.
            boolean live = stack.isEmpty() || stack.get(stack.size() - 1)[2];

            Matcher d = DIRECTIVE.matcher(line);
            boolean conditional = d.matches();
            if (conditional) {
                String name = d.group(1);
                String rest = d.group(2).strip();
                switch (name) {
                    // Under a dead enclosing level the condition is never evaluated. An unreadable
                    // expression or an unknown extension in skipped code therefore does not throw.
                    case "if" -> push(stack, live, live && evaluate(rest, macros, functionMacros, extensions, i));
                    case "ifdef" -> push(stack, live, live && isDefined(identifier(rest, i), macros, functionMacros, extensions, i));
                    case "ifndef" -> push(stack, live, live && !isDefined(identifier(rest, i), macros, functionMacros, extensions, i));
                    case "elif" -> {
                        boolean[] top = top(stack, "#elif", i);
                        // The expression is evaluated only when the enclosing level is live and no
                        // earlier branch was taken. After #else, taken-so-far is true, so a later
                        // #elif is never taken.
                        boolean take = top[0] && !top[1] && evaluate(rest, macros, functionMacros, extensions, i);
                        top[2] = take;
                        top[1] |= take;
                    }
                    case "else" -> {
                        boolean[] top = top(stack, "#else", i);
                        top[2] = top[0] && !top[1];
                        top[1] = true;
                    }
                    case "endif" -> {
                        top(stack, "#endif", i);
                        stack.remove(stack.size() - 1);
                    }
                    // Any other directive, or a bare #, is not conditional. It falls through and
                    // is kept or blanked like text.
                    default -> conditional = false;
                }
                if (conditional) {
                    // The directive leaves an empty line so the line numbers stay the same.
                    out.append('\n');
                    continue;
                }
                if (live) {
                    // Directives that change the macro table; the line itself is kept.
                    if (name.equals("define")) {
                        Matcher m = DEFINE.matcher(rest);
                        if (m.matches()) {
                            // A ( right after the name makes the macro function-like. With a space
                            // between, as in "#define F (x)", F is object-like with the value
                            // "(x)".
                            if (m.group(2) != null) {
                                functionMacros.add(m.group(1));
                                macros.remove(m.group(1)); // a redefinition replaces what it was
                            } else {
                                macros.put(m.group(1), m.group(3).strip()); // trailing spaces are not in the value
                                functionMacros.remove(m.group(1));
                            }
                        }
                    } else if (name.equals("undef")) {
                        macros.remove(rest);
                        functionMacros.remove(rest);
                    } else if (name.equals("version")) {
                        Matcher v = VERSION.matcher(rest);
                        // Only the leading number and profile word are read. "330" gives
                        // __VERSION__ 330 and GL_core_profile 1; "300 es" gives __VERSION__ 300
                        // and no profile macro.
                        if (v.find()) {
                            macros.put("__VERSION__", v.group(1));
                            // No profile word is the default profile, which is the core one.
                            String profile = v.group(2).isEmpty() ? "core" : v.group(2);
                            if (profile.equals("core") || profile.equals("compatibility")) {
                                macros.put("GL_" + profile + "_profile", "1");
                            }
                        }
                    }
                }
            }
            if (live) {
                out.append(line);
            }
            out.append('\n');
        }

        if (!stack.isEmpty()) {
            throw new IllegalArgumentException("an #if is never closed with #endif");
        }
        // Every line was given a newline. The last one is dropped again when the source had none,
        // so "a\nb" comes back without a trailing break.
        return source.endsWith("\n") ? out.toString() : out.substring(0, Math.max(0, out.length() - 1));
    }

    private static void push(List<boolean[]> stack, boolean outerLive, boolean taken) {
        // taken fills both the taken-so-far and live slots. With a dead enclosing level it is
        // false, and #else can never turn the level live.
        stack.add(new boolean[] { outerLive, taken, taken });
    }

    private static boolean[] top(List<boolean[]> stack, String directive, int line) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException(directive + " without an #if, line " + (line + 1));
        }
        return stack.get(stack.size() - 1); // { enclosing level live, taken-so-far, live }
    }

    private static String identifier(String rest, int line) {
        // Only the leading word is tested, so "#ifdef FOO bar" asks about FOO.
        Matcher m = Pattern.compile("^(\\w+)").matcher(rest);
        if (!m.find()) {
            throw new IllegalArgumentException("#ifdef without a name, line " + (line + 1));
        }
        return m.group(1);
    }

    /**
     * A function-like macro counts as defined even though it has no entry in macros.
     */
    private static boolean isDefined(String name, Map<String, String> macros,
            Set<String> functionMacros, Set<String> extensions, int line) {
        if (macros.containsKey(name) || functionMacros.contains(name)) {
            return true;
        }
        // An undefined GL_ name is an extension, answered from the driver's extension set.
        if (name.startsWith("GL_") && !name.endsWith("_profile") && !name.equals("GL_ES")) {
            // Without an extension set the answer is unknown, so it fails rather than guessing.
            if (extensions == null) {
                throw new IllegalArgumentException(
                        "can't tell whether the driver has " + name + ", line " + (line + 1));
            }
            return extensions.contains(name);
        }
        return false;
    }

    /**
     * GLSL comments, with the line structure kept: a comment becomes the newlines it held, so the
     * lines after it are where they were. A trailing {@code \} continues a {@code //} comment onto the
     * next line, and a continued comment is still a comment.
     */
    static String stripComments(String source) {
        StringBuilder out = new StringBuilder(source.length());
        int n = source.length();
        for (int i = 0; i < n; i++) {
            char c = source.charAt(i);
            if (c == '/' && i + 1 < n && source.charAt(i + 1) == '/') {
                while (i < n && source.charAt(i) != '\n') {
                    // A backslash right before the newline continues the // comment. The newline
                    // is still written, so the line count is unchanged.
                    if (source.charAt(i) == '\\' && i + 1 < n && source.charAt(i + 1) == '\n') {
                        out.append('\n'); // the continuation line is comment too, and its break stays
                        i += 2;
                    } else {
                        i++;
                    }
                }
                // The newline that ends the comment is written here and skipped by the loop's i++.
                // At the end of the source there is none to write.
                if (i < n) {
                    out.append('\n');
                }
            } else if (c == '/' && i + 1 < n && source.charAt(i + 1) == '*') {
                out.append(' '); // a block comment counts as one space
                i += 2;
                while (i < n && !(source.charAt(i) == '*' && i + 1 < n && source.charAt(i + 1) == '/')) {
                    if (source.charAt(i) == '\n') {
                        out.append('\n');
                    }
                    i++;
                }
                // i was on the *; this step and the loop's i++ move past the /. An unclosed
                // comment runs to the end, and i leaves the range, which ends the loop.
                i++; // past the /
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Splices lines ending in {@code \} into one line, and leaves a blank line behind for each line the
     * splice swallowed, so the line count stays the same.
     */
    private static String[] joinContinuations(String source) {
        // The -1 limit keeps trailing empty strings, so a final newline shows up as a last empty
        // element.
        String[] raw = source.split("\n", -1);
        List<String> lines = new ArrayList<>(raw.length);
        StringBuilder joined = null;
        int pending = 0;
        for (String line : raw) {
            // One \r is dropped so that a backslash before a CRLF still splices.
            String l = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
            if (l.endsWith("\\")) {
                (joined == null ? joined = new StringBuilder() : joined)
                        .append(l, 0, l.length() - 1).append(' ');
                pending++;
            } else if (joined != null) {
                lines.add(joined.append(l).toString());
                for (int k = 0; k < pending; k++) {
                    lines.add(""); // the lines the splice swallowed, to keep the line numbers
                }
                joined = null;
                pending = 0;
            } else {
                lines.add(l);
            }
        }
        if (joined != null) {
            lines.add(joined.toString());
        }
        // split kept the blank string after a trailing newline; the line after it is not a line.
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty() && source.endsWith("\n")) {
            lines.remove(lines.size() - 1);
        }
        return lines.toArray(new String[0]);
    }

    // --- the expression side -------------------------------------------------------------------

    private static boolean evaluate(String expression, Map<String, String> macros,
            Set<String> functionMacros, Set<String> extensions, int line) {
        double value;
        try {
            Expression e = new Expression(expand(expression, macros, functionMacros, extensions, line, 0));
            value = e.ternary();
            // Tokens left after a full expression, as in "1 2", are refused.
            if (e.at < e.tokens.size()) {
                throw new IllegalArgumentException("unexpected " + e.tokens.get(e.at));
            }
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("can't decide #if " + expression + " (line " + (line + 1)
                    + "): " + ex.getMessage());
        }
        // Any nonzero value is true, including a fraction such as 0.5.
        return value != 0;
    }

    /**
     * Alternatives are tried in order. Hex comes before decimal so "0x1F" is one token, and
     * two-character operators come before one-character ones so "<<" is not read as two "<".
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*(0[xX][0-9a-fA-F]+[uU]?|\\d+\\.?\\d*(?:[eE][+-]?\\d+)?[uUfF]?|\\.\\d+(?:[eE][+-]?\\d+)?[fF]?|\\w+|&&|\\|\\||<<|>>|<=|>=|==|!=|[-+*/%<>!~&|^()?:])");

    /** {@code defined} and the macros, expanded; what is left is numbers and operators. */
    private static List<String> expand(String expression, Map<String, String> macros,
            Set<String> functionMacros, Set<String> extensions, int line, int depth) {
        // This bounds long chains of macros built from macros. Each level also drops the macro
        // being expanded.
        if (depth > 32) {
            throw new IllegalArgumentException("macros nest too deep");
        }
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(expression);
        int at = 0;
        // Token by token, so an expression it does not know is refused rather than half-evaluated.
        List<String> raw = new ArrayList<>();
        while (at < expression.length()) {
            // The match must start exactly at at; a plain find would skip characters that no token
            // covers.
            if (m.find(at) && m.start() == at) {
                raw.add(m.group(1));
                at = m.end();
            } else if (!expression.substring(at).isBlank()) {
                throw new IllegalArgumentException("can't read '" + expression.substring(at).strip() + "'");
            } else {
                break;
            }
        }
        for (int i = 0; i < raw.size(); i++) {
            String t = raw.get(i);
            if (t.equals("defined")) {
                String name;
                // The parenthesised form needs exactly one token between ( and ), as in
                // defined(A).
                if (i + 1 < raw.size() && raw.get(i + 1).equals("(")) {
                    if (i + 3 >= raw.size() || !raw.get(i + 3).equals(")")) {
                        throw new IllegalArgumentException("defined( without its )");
                    }
                    name = raw.get(i + 2);
                    i += 3;
                } else if (i + 1 < raw.size()) {
                    name = raw.get(++i);
                } else {
                    throw new IllegalArgumentException("defined without a name");
                }
                tokens.add(isDefined(name, macros, functionMacros, extensions, line) ? "1" : "0");
            } else if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
                // Arguments are not parsed, so a function-like macro in a condition throws.
                if (functionMacros.contains(t)) {
                    throw new IllegalArgumentException("function-like macro " + t);
                }
                String body = macros.get(t);
                if (body != null) {
                    // Object-like: the body, macros that a macro is made of included.
                    tokens.addAll(expand(body, without(macros, t),
                            functionMacros, extensions, line, depth + 1));
                } else if (t.startsWith("GL_") && !t.endsWith("_profile") && !t.equals("GL_ES")) {
                    // An undefined GL_ name is an extension: 1 if the driver has it, else 0.
                    tokens.add(isDefined(t, macros, functionMacros, extensions, line) ? "1" : "0");
                } else {
                    // Any other undefined name is 0.
                    tokens.add("0");
                }
            } else {
                tokens.add(t);
            }
        }
        return tokens;
    }

    /**
     * This is a copy, so the caller's table is unchanged.
     */
    private static Map<String, String> without(Map<String, String> macros, String name) {
        Map<String, String> out = new HashMap<>(macros);
        out.remove(name);
        return out;
    }

    /** The conditional-expression grammar, and only as far as it is used: no {@code sizeof}, no casts. */
    private static final class Expression {
        final List<String> tokens;
        int at;

        Expression(List<String> tokens) {
            this.tokens = tokens;
        }

        private String peek() {
            return at < tokens.size() ? tokens.get(at) : "";
        }

        private boolean take(String t) {
            if (peek().equals(t)) {
                at++;
                return true;
            }
            return false;
        }

        double ternary() {
            double c = binary(0);
            if (take("?")) {
                // Both branches are evaluated before one is chosen, so a division by zero in the
                // unchosen branch still throws. Each branch is itself a ternary, which makes ?:
                // right-associative.
                double a = ternary();
                if (!take(":")) {
                    throw new IllegalArgumentException("? without :");
                }
                double b = ternary();
                return c != 0 ? a : b;
            }
            return c;
        }

        /**
         * Levels run from lowest precedence first, so binary(0) is ||. The while loop in binary
         * makes each level left-associative.
         */
        private static final List<List<String>> LEVELS = List.of(
                List.of("||"), List.of("&&"), List.of("|"), List.of("^"), List.of("&"),
                List.of("==", "!="), List.of("<", ">", "<=", ">="), List.of("<<", ">>"),
                List.of("+", "-"), List.of("*", "/", "%"));

        double binary(int level) {
            if (level == LEVELS.size()) {
                return unary();
            }
            double left = binary(level + 1);
            while (LEVELS.get(level).contains(peek())) {
                String op = tokens.get(at++);
                double right = binary(level + 1);
                left = apply(op, left, right);
            }
            return left;
        }

        private static double apply(String op, double a, double b) {
            return switch (op) {
                // Both sides are already evaluated when this runs, so || and && do not
                // short-circuit: "1 || 1/0" throws.
                case "||" -> a != 0 || b != 0 ? 1 : 0;
                case "&&" -> a != 0 && b != 0 ? 1 : 0;
                // Bitwise operators truncate both sides to long: 5.9 | 0 is 5.
                case "|" -> (long) a | (long) b;
                case "^" -> (long) a ^ (long) b;
                case "&" -> (long) a & (long) b;
                case "==" -> a == b ? 1 : 0;
                case "!=" -> a != b ? 1 : 0;
                case "<" -> a < b ? 1 : 0;
                case ">" -> a > b ? 1 : 0;
                case "<=" -> a <= b ? 1 : 0;
                case ">=" -> a >= b ? 1 : 0;
                // Java takes a long shift count modulo 64, so 1 << 64 is 1.
                case "<<" -> (long) a << (int) (long) b;
                case ">>" -> (long) a >> (int) (long) b;
                case "+" -> a + b;
                case "-" -> a - b;
                case "*" -> a * b;
                case "/" -> {
                    if (b == 0) throw new IllegalArgumentException("division by zero");
                    // Whole numbers divide as integers, truncating toward zero: 7/2 is 3 and -7/2
                    // is -3, while 7.5/2 is 3.75.
                    yield a == Math.rint(a) && b == Math.rint(b) ? (long) a / (long) b : a / b;
                }
                case "%" -> {
                    if (b == 0) throw new IllegalArgumentException("division by zero");
                    // Both sides are truncated to long first, so 7.5 % 2 is 1.
                    yield (long) a % (long) b;
                }
                default -> throw new IllegalArgumentException("operator " + op);
            };
        }

        double unary() {
            if (take("!")) {
                return unary() == 0 ? 1 : 0;
            }
            if (take("-")) {
                return -unary();
            }
            if (take("+")) {
                return unary();
            }
            if (take("~")) {
                return ~(long) unary();
            }
            if (take("(")) {
                double v = ternary();
                if (!take(")")) {
                    throw new IllegalArgumentException("( without )");
                }
                return v;
            }
            String t = peek();
            if (t.isEmpty()) {
                throw new IllegalArgumentException("the expression ends early");
            }
            at++;
            // Literal suffixes are not part of the number; in hex, f is a digit.
            String n = t.replaceAll(t.startsWith("0x") || t.startsWith("0X") ? "[uU]$" : "[uUfF]$", "");
            try {
                if (n.startsWith("0x") || n.startsWith("0X")) {
                    return Long.parseLong(n.substring(2), 16);
                }
                // A leading 0 followed only by digits is octal: "010" is 8, and "09" is not a
                // number.
                if (n.length() > 1 && n.startsWith("0") && n.chars().allMatch(Character::isDigit)) {
                    return Long.parseLong(n, 8);
                }
                // An operator that reaches here, as in "1 + )", fails to parse and is reported as
                // not a number.
                return Double.parseDouble(n);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a number: " + t);
            }
        }
    }
}
