/*
 * Keeps a list of listeners and calls each one through a FireHandler. getListenerList returns the
 * live list, not a copy.
 */
package gold.telegram.themes;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {
    private List<L> listenerList = new ArrayList<>();

    public void add(L listener) {
        listenerList.add(listener);
    }

    public void fireEvent (FireHandler<L> fireHandler) {
        // Dispatch walks a snapshot, so a listener may add or remove listeners while it is being
        // called without disturbing the loop.
        List<L> copy = new ArrayList<>(listenerList);
        for (L l: copy) {
            fireHandler.fireEvent(l);
        }
    }

    public List<L> getListenerList() {
        return listenerList;
    }

    public void remove(L listener) {
        listenerList.remove(listener);
    }

    public interface FireHandler<L> {
        void fireEvent(L listener);
    }
}
