// Stand-in for the chemistry toolkit's ConcurrentReactorProcessor: feeds reactant combinations to a
// Reactor and hands out the results one by one (on the calling thread; nothing runs concurrently).
package chemaxon.reaction;

import chemaxon.struc.Molecule;
import chemaxon.util.iterator.MoleculeIterator;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class ConcurrentReactorProcessor {

    private Reactor reactor;
    private MoleculeIterator[] iterators;
    /** Combinatorial mode: all molecules of each reactant, and the next combination (null when done). */
    private List<List<Molecule>> all;
    private int[] index;
    private final Deque<Molecule[]> pending = new ArrayDeque<>();

    public void setReactor(Reactor reactor) {
        this.reactor = reactor;
    }

    /**
     * One iterator per reactant. Mode 0 is sequential (the i-th molecules of all reactants together,
     * until one runs out); mode 1 is combinatorial (every combination, the first reactant outermost;
     * all molecules are read here).
     */
    public void setReactantIterators(MoleculeIterator[] iterators, int mode) throws IOException, ReactionException {
        if (reactor == null) {
            throw new ReactionException("No reactor set");
        }
        if (iterators == null || iterators.length != reactor.getReactantCount()) {
            throw new ReactionException("Expected " + reactor.getReactantCount() + " reactant iterators");
        }
        for (MoleculeIterator it : iterators) {
            if (it == null) {
                throw new ReactionException("Missing reactant iterator");
            }
        }
        pending.clear();
        this.iterators = iterators;
        all = null;
        if (mode != 0) {
            all = new ArrayList<>();
            index = new int[iterators.length];
            for (MoleculeIterator it : iterators) {
                List<Molecule> list = new ArrayList<>();
                while (it.hasNext()) {
                    list.add(it.next());
                }
                all.add(list);
                index = list.isEmpty() ? null : index;
            }
        }
    }

    /** The next result (products, or a one-element array with a reaction), null when done. */
    public Molecule[] react() throws IOException, ReactionException {
        while (pending.isEmpty()) {
            Molecule[] reactants = nextCombination();
            if (reactants == null) {
                return null;
            }
            pending.addAll(reactor.react(reactants));
        }
        return pending.poll();
    }

    private Molecule[] nextCombination() {
        if (iterators == null) {
            return null;
        }
        Molecule[] reactants = new Molecule[iterators.length];
        if (all == null) {
            for (MoleculeIterator it : iterators) {
                if (!it.hasNext()) {
                    return null;
                }
            }
            for (int i = 0; i < reactants.length; i++) {
                reactants[i] = iterators[i].next();
            }
            return reactants;
        }
        if (index == null) {
            return null;
        }
        for (int i = 0; i < reactants.length; i++) {
            reactants[i] = all.get(i).get(index[i]);
        }
        int i = index.length - 1;
        while (i >= 0 && ++index[i] == all.get(i).size()) {
            index[i--] = 0;
        }
        index = i < 0 ? null : index;
        return reactants;
    }
}
