// Stand-in for the chemistry toolkit's Reactor: applies an atom-mapped reaction molecule to
// reactant molecules; CDK's SMIRKS transform does the work.
//
// setReaction writes the reaction's templates as SMIRKS. A reactant template atom matches its
// element, aromaticity, charge and map; a mapped atom whose bond order sum grows in the product
// needs at least that many hydrogens (an amide needs an N-H), an unmapped (leaving) atom at least
// the hydrogens drawn on it (an acid's OH, not an ester's O). Unmapped reactant atoms leave,
// unmapped product atoms are created. Two isotope tricks keep track of the atoms: every atom of
// reactant i that may react carries the mass MARK + i, which reactant template i demands, so each
// template only matches its own reactant; every mapped product atom gets the mass LABEL + map,
// which tells afterwards which atoms were matched. The real masses are put back after each step.
//
// react: the combination's molecules are joined into one container, reactant i copied ratio[i]
// times (default 1), and the transform is applied max(ratio) times in a row; step s may use copy
// s % ratio[i] of reactant i, so a diacid with ratio 1:2 to an amine reacts at both ends; atoms
// matched in an earlier step do not react again (an amide N-H is not taken for an amine). Each
// distinct match (by canonical SMILES) is a result of its own; a result that does not react in a
// later step is kept as it is. Splitting: the result is cut into connected components; a component
// holding a matched atom goes to the product template holding that map (components of the same
// template are fused), components without one (leftover copies, leaving groups) are dropped.
//
// The rules (the REACTIVITY, SELECTIVITY, TOLERANCE and EXCLUDE properties) are not evaluated by
// this stand-in; setIgnoreRules only records its flags.
package chemaxon.reaction;

import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.Transform;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smirks.Smirks;
import org.openscience.cdk.smirks.SmirksOption;

public class Reactor {

    private static final String SRC = "reactor.src", COPY = "reactor.copy", MASS = "reactor.mass", MAP = "reactor.map";
    private static final int MARK = 500, LABEL = 1000;
    private static final Set<String> AROMATIC = Set.of("B", "C", "N", "O", "P", "S", "As", "Se");
    /** The RDKit set without REMOVE_UNMAPPED_FRAGMENTS: later steps still need the other copies. */
    private static final Set<SmirksOption> OPTIONS = EnumSet.of(SmirksOption.DIFF_PART, SmirksOption.IGNORE_IMPL_H,
            SmirksOption.IGNORE_TOTAL_H0, SmirksOption.OVERWRITE_BOND, SmirksOption.RECOMPUTE_HYDROGENS);

    private Molecule reaction;
    private Transform transform;
    private Map<Integer, Integer> productOfMap;
    private int[] ratio = new int[0];
    private boolean showUnsuccessful, single, copyProperties;
    private int ignoreRules, resultType;

    /** Takes an atom-mapped reaction molecule. */
    public void setReaction(Molecule rxn) throws ReactionException {
        if (rxn == null || !rxn.isReaction() || rxn.getReactants().isEmpty() || rxn.getProducts().isEmpty()) {
            throw new ReactionException("Not a reaction with reactants and products");
        }
        Map<Integer, Integer> gain = new HashMap<>(), products = new HashMap<>();
        for (Molecule m : rxn.getReactants()) {
            for (IAtom a : m.getAtomContainer().atoms()) {
                if (a.getMapIdx() > 0) {
                    gain.merge(a.getMapIdx(), -valence(m.getAtomContainer(), a), Integer::sum);
                }
            }
        }
        if (gain.isEmpty()) {
            throw new ReactionException("The reaction has no atom maps");
        }
        for (int i = 0; i < rxn.getProducts().size(); i++) {
            IAtomContainer c = rxn.getProducts().get(i).getAtomContainer();
            for (IAtom a : c.atoms()) {
                if (a.getMapIdx() > 0) {
                    gain.merge(a.getMapIdx(), valence(c, a), Integer::sum);
                    products.put(a.getMapIdx(), i);
                }
            }
        }
        StringBuilder smirks = new StringBuilder();
        for (int i = 0; i < rxn.getReactants().size(); i++) {
            int r = i;
            smirks.append(i > 0 ? "." : "");
            write(rxn.getReactants().get(i).getAtomContainer(), a -> reactantAtom(a, r, gain), smirks);
        }
        smirks.append(">>");
        for (int i = 0; i < rxn.getProducts().size(); i++) {
            smirks.append(i > 0 ? "." : "");
            write(rxn.getProducts().get(i).getAtomContainer(), Reactor::productAtom, smirks);
        }
        Transform t = new Transform();
        if (!Smirks.parse(t, smirks.toString(), OPTIONS)) {
            throw new ReactionException("Cannot use the reaction " + smirks + ": " + t.message());
        }
        reaction = rxn;
        transform = t;
        productOfMap = products;
    }

    /** How many times each reactant enters one reaction. */
    public void setRatio(int[] ratio) {
        this.ratio = ratio == null ? new int[0] : ratio.clone();
    }

    public void setShowUnsuccessfulReactions(boolean show) {
        showUnsuccessful = show;
    }

    /** Only the first result of each reactant combination. */
    public void setSingle(boolean single) {
        this.single = single;
    }

    /** Recorded only: this stand-in does not evaluate rules. */
    public void setIgnoreRules(int flags) {
        ignoreRules = flags;
    }

    /** 0: the products; 1: one reaction molecule, reactants >> products. */
    public void setResultType(int type) {
        resultType = type;
    }

    public void setCopyAllReactantProperties(boolean copy) {
        copyProperties = copy;
    }

    int getReactantCount() throws ReactionException {
        if (reaction == null) {
            throw new ReactionException("No reaction set");
        }
        return reaction.getReactants().size();
    }

    /** All results of one reactant combination (one molecule per reactant). */
    List<Molecule[]> react(Molecule[] reactants) throws ReactionException {
        if (reactants.length != getReactantCount()) {
            throw new ReactionException("Expected " + getReactantCount() + " reactants, got " + reactants.length);
        }
        IAtomContainer joined = SilentChemObjectBuilder.getInstance().newAtomContainer();
        int steps = 1;
        for (int i = 0; i < reactants.length; i++) {
            steps = Math.max(steps, ratio(i));
            for (int k = 0; k < ratio(i); k++) {
                IAtomContainer copy = reactants[i].cloneMolecule().getAtomContainer();
                for (IAtom a : copy.atoms()) {
                    a.setProperty(SRC, i);
                    a.setProperty(COPY, k);
                    a.setProperty(MASS, a.getMassNumber());
                    a.setMapIdx(0);
                }
                joined.add(copy);
            }
        }
        Map<String, IAtomContainer> done = new LinkedHashMap<>();
        Collection<IAtomContainer> current = List.of(joined);
        for (int s = 0; s < steps && !current.isEmpty(); s++) {
            Map<String, IAtomContainer> next = new LinkedHashMap<>();
            for (IAtomContainer c : current) {
                mark(c, s);
                boolean reacted = false;
                for (IAtomContainer r : transform.apply(c, Transform.Mode.Unique)) {
                    reacted = true;
                    unmark(r);
                    next.putIfAbsent(key(r), r);
                }
                unmark(c);
                if (!reacted && s > 0) {
                    done.putIfAbsent(key(c), c);
                }
            }
            current = next.values();
        }
        current.forEach(c -> done.putIfAbsent(key(c), c));

        List<Molecule[]> results = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (IAtomContainer c : done.values()) {
            Molecule[] products = split(c);
            String[] keys = new String[products.length];
            for (int i = 0; i < products.length; i++) {
                keys[i] = key(products[i].getAtomContainer());
            }
            if (seen.add(Arrays.toString(keys))) {
                results.add(output(reactants, products));
            }
            if (single) {
                break;
            }
        }
        if (results.isEmpty() && showUnsuccessful) {
            Molecule[] copies = new Molecule[reactants.length];
            for (int i = 0; i < copies.length; i++) {
                copies[i] = reactants[i].cloneMolecule();
            }
            results.add(resultType == 1 ? output(reactants, new Molecule[0]) : copyProperties(reactants, copies));
        }
        return results;
    }

    private int ratio(int i) {
        return i < ratio.length && ratio[i] > 0 ? ratio[i] : 1;
    }

    private Molecule[] output(Molecule[] reactants, Molecule[] products) {
        copyProperties(reactants, products);
        if (resultType != 1) {
            return products;
        }
        List<Molecule> r = new ArrayList<>();
        for (Molecule m : reactants) {
            r.add(m.cloneMolecule());
        }
        return copyProperties(reactants, new Molecule[] {new Molecule(r, new ArrayList<>(Arrays.asList(products)))});
    }

    private Molecule[] copyProperties(Molecule[] reactants, Molecule[] targets) {
        if (copyProperties) {
            for (Molecule target : targets) {
                for (Molecule r : reactants) {
                    for (String key : r.properties().getKeys()) {
                        target.setPropertyObject(key, r.getPropertyObject(key));
                    }
                }
            }
        }
        return targets;
    }

    /** Marks the atoms of the copies that may react in step s, except atoms matched before. */
    private void mark(IAtomContainer c, int s) {
        for (IAtom a : c.atoms()) {
            Integer src = a.getProperty(SRC);
            if (src != null && a.getProperty(MAP) == null && (Integer) a.getProperty(COPY) == s % ratio(src)) {
                a.setMassNumber(MARK + src);
            }
        }
    }

    /** Records the maps of labelled atoms and puts the real masses back. */
    private static void unmark(IAtomContainer c) {
        for (IAtom a : c.atoms()) {
            if (a.getMassNumber() != null && a.getMassNumber() >= LABEL) {
                a.setProperty(MAP, a.getMassNumber() - LABEL);
            }
            if (a.getProperty(SRC) != null) {
                a.setMassNumber(a.getProperty(MASS));
            }
        }
    }

    /** One molecule per product template, in template order (see the top comment). */
    private Molecule[] split(IAtomContainer c) {
        Molecule[] products = new Molecule[reaction.getProducts().size()];
        for (int i = 0; i < products.length; i++) {
            products[i] = new Molecule();
        }
        for (IAtomContainer part : ConnectivityChecker.partitionIntoMolecules(c).atomContainers()) {
            Integer template = null;
            for (IAtom a : part.atoms()) {
                template = template != null ? template : productOfMap.get(a.<Integer>getProperty(MAP));
            }
            if (template != null) {
                for (IAtom a : part.atoms()) {
                    for (String key : List.of(SRC, COPY, MASS, MAP)) {
                        a.removeProperty(key);
                    }
                }
                products[template].getAtomContainer().add(part);
            }
        }
        return products;
    }

    private static String key(IAtomContainer c) {
        try {
            return new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.UseAromaticSymbols).create(c);
        } catch (CDKException e) {
            return "#" + System.identityHashCode(c);
        }
    }

    private static int valence(IAtomContainer c, IAtom a) {
        int sum = 0;
        for (IBond b : c.getConnectedBondsList(a)) {
            sum += b.getOrder() == null || b.getOrder() == IBond.Order.UNSET ? 1 : b.getOrder().numeric();
        }
        return sum;
    }

    private static String reactantAtom(IAtom a, int reactant, Map<Integer, Integer> gain) {
        int map = a.getMapIdx();
        Integer z = a.getAtomicNumber(), h = a.getImplicitHydrogenCount();
        int need = map > 0 ? Math.max(0, gain.get(map)) : h == null ? 0 : h;
        StringBuilder s = new StringBuilder("[").append(MARK + reactant).append('*');
        if (z != null && z > 0) {
            s.append(";#").append(z).append(a.isAromatic() ? ";a" : ";A");
        }
        s.append(';').append(charge(a));
        for (int k = 0; k < need; k++) {
            s.append(";!H").append(k);
        }
        return s.append(map > 0 ? ":" + map : "").append(']').toString();
    }

    private static String productAtom(IAtom a) {
        int map = a.getMapIdx();
        String symbol = a.isAromatic() && AROMATIC.contains(a.getSymbol()) ? a.getSymbol().toLowerCase() : a.getSymbol();
        return "[" + (map > 0 ? LABEL + map : "") + symbol + charge(a) + (map > 0 ? ":" + map : "") + "]";
    }

    private static String charge(IAtom a) {
        int q = a.getFormalCharge() == null ? 0 : a.getFormalCharge();
        return q < 0 ? "-" + -q : "+" + q;
    }

    private static String bond(IBond b) {
        return b.isAromatic() ? ":" : b.getOrder() == IBond.Order.DOUBLE ? "=" : b.getOrder() == IBond.Order.TRIPLE ? "#" : "-";
    }

    /** Writes a template as SMARTS: a depth-first walk with branches and ring closure digits. */
    private static void write(IAtomContainer c, Function<IAtom, String> atomText, StringBuilder sb) {
        Set<IAtom> seen = new HashSet<>(), written = new HashSet<>();
        Set<IBond> tree = new HashSet<>();
        for (IAtom a : c.atoms()) {
            if (!seen.contains(a)) {
                span(c, a, seen, tree);
            }
        }
        Map<IBond, Integer> open = new HashMap<>();
        for (IAtom a : c.atoms()) {
            if (!written.contains(a)) {
                sb.append(written.isEmpty() ? "" : ".");
                write(c, a, atomText, tree, written, open, sb);
            }
        }
    }

    private static void span(IAtomContainer c, IAtom a, Set<IAtom> seen, Set<IBond> tree) {
        seen.add(a);
        for (IBond b : c.getConnectedBondsList(a)) {
            if (!seen.contains(b.getOther(a))) {
                tree.add(b);
                span(c, b.getOther(a), seen, tree);
            }
        }
    }

    private static void write(IAtomContainer c, IAtom a, Function<IAtom, String> atomText, Set<IBond> tree,
            Set<IAtom> written, Map<IBond, Integer> open, StringBuilder sb) {
        written.add(a);
        sb.append(atomText.apply(a));
        List<IBond> branches = new ArrayList<>();
        for (IBond b : c.getConnectedBondsList(a)) {
            if (tree.contains(b)) {
                if (!written.contains(b.getOther(a))) {
                    branches.add(b);
                }
                continue;
            }
            Integer n = open.remove(b);
            if (n == null) {
                n = 1;
                while (open.containsValue(n)) {
                    n++;
                }
                open.put(b, n);
                sb.append(bond(b));
            }
            sb.append(n < 10 ? String.valueOf(n) : "%" + n);
        }
        for (int k = 0; k < branches.size(); k++) {
            boolean last = k == branches.size() - 1;
            sb.append(last ? "" : "(").append(bond(branches.get(k)));
            write(c, branches.get(k).getOther(a), atomText, tree, written, open, sb);
            sb.append(last ? "" : ")");
        }
    }
}
