// Stand-in for the chemistry toolkit's AbstractFilterListModel: a list model that shows the
// elements passing filter(Object).
package chemaxon.marvin.util.codeassist.toolbar;

import java.util.Vector;

import javax.swing.AbstractListModel;

public abstract class AbstractFilterListModel extends AbstractListModel<Object> {

    /** All elements. */
    protected Vector<Object> vector = new Vector<>();
    /** The elements passing the filter, in order. */
    protected Vector<Object> filteredVector = new Vector<>();

    /** Whether the element is shown. */
    protected abstract boolean filter(Object element);

    /** Rebuilds the shown elements, reported as the old ones removed and the new ones added. */
    public void filter() {
        int old = filteredVector.size();
        filteredVector.clear();
        if (old > 0) {
            fireIntervalRemoved(this, 0, old - 1);
        }
        for (Object o : vector) {
            if (filter(o)) {
                filteredVector.add(o);
            }
        }
        if (!filteredVector.isEmpty()) {
            fireIntervalAdded(this, 0, filteredVector.size() - 1);
        }
    }

    public void addElement(Object element) {
        vector.add(element);
        if (filter(element)) {
            filteredVector.add(element);
            fireIntervalAdded(this, filteredVector.size() - 1, filteredVector.size() - 1);
        }
    }

    public boolean removeElement(Object element) {
        int shown = filteredVector.indexOf(element);
        if (shown >= 0) {
            filteredVector.remove(shown);
            fireIntervalRemoved(this, shown, shown);
        }
        return vector.remove(element);
    }

    public void clear() {
        int old = filteredVector.size();
        vector.clear();
        filteredVector.clear();
        if (old > 0) {
            fireIntervalRemoved(this, 0, old - 1);
        }
    }

    @Override
    public int getSize() {
        return filteredVector.size();
    }

    @Override
    public Object getElementAt(int index) {
        return filteredVector.get(index);
    }

    /** The element's index among all elements, -1 when absent. */
    public int getUnfilteredIndexOf(Object element) {
        return vector.indexOf(element);
    }
}
