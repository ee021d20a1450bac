// Stand-in for the chemistry toolkit's expression ParseException: an expression is not well formed.
package chemaxon.nfunk.jep;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
