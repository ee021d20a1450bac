// Stand-in for the chemistry toolkit's ReactionContext: names the reaction context of an expression.
package chemaxon.jep.context;

/**
 * Empty here, while the toolkit's class has members.
 */
public class ReactionContext {
}
