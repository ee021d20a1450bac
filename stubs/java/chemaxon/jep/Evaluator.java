// Stand-in for the chemistry toolkit's Evaluator: checks that an expression is well formed with a
// small recursive-descent parser; the functions are not known and nothing is evaluated.
// Grammar: or := and (('||' | 'or') and)*; and := cmp (('&&' | 'and') cmp)*;
// cmp := sum (('<' | '>' | '<=' | '>=' | '==' | '!=') sum)*; sum := prod (('+' | '-') prod)*;
// prod := unary (('*' | '/') unary)*; unary := ('!' | '-' | 'not') unary | primary;
// primary := number | 'string' | "string" | name ['(' [or (',' or)*] ')'] | '(' or ')'.
package chemaxon.jep;

import chemaxon.nfunk.jep.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Evaluator {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\d+\\.?\\d*(?:[eE][-+]?\\d+)?|\\.\\d+|'[^']*'|\"[^\"]*\"|[A-Za-z_][A-Za-z0-9_.]*"
            + "|<=|>=|==|!=|&&|\\|\\||[-+*/<>!(),])");

    private List<String> tokens;
    private int pos;

    public Evaluator() throws ParseException {
    }

    /** Throws ParseException when the expression is not well formed; a blank expression is accepted. */
    public void compile(String expression, Class<?> contextClass) throws ParseException {
        // contextClass is never read, and any name passes as a variable or, before '(', as a
        // function taking any number of arguments, so a misspelt function compiles here, whereas
        // the toolkit rejects names that its context does not define.
        tokens = new ArrayList<>();
        pos = 0;
        Matcher m = TOKEN.matcher(expression);
        int at = 0;
        while (at < expression.length() && !expression.substring(at).isBlank()) {
            if (!m.find(at) || m.start() != at) {
                throw new ParseException("Unexpected text at " + at + ": " + expression.substring(at).trim());
            }
            tokens.add(m.group(1));
            at = m.end();
        }
        if (tokens.isEmpty()) {
            return;
        }
        or();
        if (pos < tokens.size()) {
            throw new ParseException("Unexpected '" + tokens.get(pos) + "'");
        }
    }

    private void or() throws ParseException {
        binary(1, "||", "or");
    }

    private void binary(int level, String... ops) throws ParseException {
        operand(level);
        while (pos < tokens.size() && List.of(ops).contains(tokens.get(pos))) {
            pos++;
            operand(level);
        }
    }

    private void operand(int level) throws ParseException {
        switch (level) {
            case 1 -> binary(2, "&&", "and");
            case 2 -> binary(3, "<", ">", "<=", ">=", "==", "!=");
            case 3 -> binary(4, "+", "-");
            case 4 -> binary(5, "*", "/");
            default -> unary();
        }
    }

    private void unary() throws ParseException {
        String t = next();
        if (t.equals("!") || t.equals("-") || t.equals("not")) {
            unary();
        } else if (t.equals("(")) {
            or();
            expect(")");
        } else if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
            if (List.of("or", "and").contains(t)) {
                throw new ParseException("Missing operand before '" + t + "'");
            }
            if (pos < tokens.size() && tokens.get(pos).equals("(")) {
                pos++;
                if (!peek(")")) {
                    or();
                    while (peek(",")) {
                        pos++;
                        or();
                    }
                }
                expect(")");
            }
        } else if (!Character.isDigit(t.charAt(0)) && t.charAt(0) != '.' && t.charAt(0) != '\'' && t.charAt(0) != '"') {
            throw new ParseException("Unexpected '" + t + "'");
        }
    }

    private boolean peek(String t) {
        return pos < tokens.size() && tokens.get(pos).equals(t);
    }

    private String next() throws ParseException {
        if (pos >= tokens.size()) {
            throw new ParseException("Unexpected end of expression");
        }
        return tokens.get(pos++);
    }

    private void expect(String t) throws ParseException {
        if (!next().equals(t)) {
            throw new ParseException("'" + t + "' expected");
        }
    }
}
