/*
 * Checks a reaction molecule before use. It must be a reaction, its REACTIVITY, SELECTIVITY and
 * EXCLUDE properties must compile as expressions, and its TOLERANCE must be a semicolon-separated
 * list of numbers. It also offers null-safe validity checks for entities and schemas. All members
 * are static and the class cannot be instantiated.
 */
package com.im.ijc.reactor;

import chemaxon.jep.Evaluator;
import chemaxon.jep.context.ReactionContext;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.nfunk.jep.ParseException;
import chemaxon.struc.Molecule;

import com.google.common.base.Splitter;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public final class ReactorDataValidationHelper {

    private static final Logger LOG = Logger.getLogger(ReactorDataValidationHelper.class.getName());

    private ReactorDataValidationHelper() {
    }

    /**
     * isValidReaction returns the first failing check, in the order reactivity, selectivity,
     * exclude, tolerance.
     */
    public static enum ReactionValidationResult {

        VALID_REACTION,
        NOT_A_REACTION,
        INVALID_SELECTIVITY,
        INVALID_REACTIVITY,
        INVALID_EXCLUDE,
        INVALID_TOLERANCE
    }

    /**
     * Returns NOT_A_REACTION for null or non-reaction molecules. Properties that are absent pass
     * their checks, so a reaction without any of these properties is VALID_REACTION.
     */
    public static ReactionValidationResult isValidReaction(Molecule molecule) {
        if (molecule != null && molecule.isReaction()) {
            try {
                Evaluator evaluator = new Evaluator();
                if (!evaluateProperty(evaluator, molecule, "REACTIVITY")) {
                    return ReactionValidationResult.INVALID_REACTIVITY;
                }
                if (!evaluateProperty(evaluator, molecule, "SELECTIVITY")) {
                    return ReactionValidationResult.INVALID_SELECTIVITY;
                }
                if (!evaluateProperty(evaluator, molecule, "EXCLUDE")) {
                    return ReactionValidationResult.INVALID_EXCLUDE;
                }

                try {
                    String tolerance = getMolProp(molecule, "TOLERANCE");
                    if (tolerance != null) {
                        tolerance = tolerance.trim();
                        if (tolerance.length() > 0) {
                            // Each part between semicolons is trimmed and must parse as a float.
                            // For example "0.5; 1.2" passes, while "0.5;" or "0.5;;1" has an empty
                            // part and gives INVALID_TOLERANCE.
                            Splitter splitter = Splitter.on(';').trimResults();
                            for (String numStr : splitter.split(tolerance)) {
                                Float.parseFloat(numStr);
                            }
                        }
                    }
                } catch (NumberFormatException ex) {
                    return ReactionValidationResult.INVALID_TOLERANCE;
                }

                return ReactionValidationResult.VALID_REACTION;
            } catch (ParseException ex) {
                // A ParseException reaching here is logged and shown to the user, and the method
                // then returns NOT_A_REACTION.
                String msg = NbBundle.getMessage(ReactorDataValidationHelper.class, "ReactorDataValidationHelper.msg.evaluationFailed");
                LOG.log(Level.INFO, msg, ex);
                ReactorUtils.showErrorMessage(msg);
            }
        }
        return ReactionValidationResult.NOT_A_REACTION;
    }

    /**
     * Null gives false. Otherwise the entity's own validity decides.
     */
    public static boolean isValidEntity(DFEntity entity) {
        if (entity != null) {
            return entity.isValid();
        }
        return false;
    }

    /**
     * Null gives false. Otherwise the schema's own validity decides.
     */
    public static boolean isValidSchema(DFSchema schema) {
        if (schema != null) {
            return schema.isValid();
        }
        return false;
    }

    private static String getMolProp(Molecule molecule, String propName) {
        // Reads the named property from the molecule's property container as a string. The callers
        // treat null as absent.
        return MPropHandler.convertToString(molecule.properties(), propName);
    }

    /**
     * Only compiles the expression against ReactionContext, without evaluating it. A compile error
     * gives false, and an absent property gives true.
     */
    private static boolean evaluateProperty(Evaluator evaluator, Molecule mol, String propName) {
        try {
            String val = getMolProp(mol, propName);
            if (val != null) {
                evaluator.compile(val, ReactionContext.class);
            }
            return true;
        } catch (ParseException ex) {
            return false;
        }
    }

}
