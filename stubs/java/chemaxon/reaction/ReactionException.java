// Stand-in for the chemistry toolkit's ReactionException: a reaction cannot be set up or run.
package chemaxon.reaction;

public class ReactionException extends Exception {

    public ReactionException(String message) {
        super(message);
    }
}
