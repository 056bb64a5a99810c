package util.listener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Listeners held through weak references, so that registering does not keep a listener alive.
 * Listeners that have been collected are dropped as the list is used.
 */
public class WeakListenerList<T> {

    private final List<WeakReference<T>> listeners = new ArrayList<>();

    /** Adds the listener unless it is already in the list. */
    public synchronized void addListener(T listener) {
        Objects.requireNonNull(listener);
        // Collected listeners are purged first so that dead entries do not pile up.
        listeners.removeIf(r -> r.get() == null);
        // Duplicates are judged by identity, not equals, so two equal listeners are both kept.
        if (listeners.stream().noneMatch(r -> r.get() == listener)) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    public synchronized void deleteListener(T listener) {
        // Also purges any listeners that have been collected.
        listeners.removeIf(r -> r.get() == null || r.get() == listener);
    }

    /** The live listeners, as a snapshot: listeners may add or delete themselves while notified. */
    public synchronized Stream<T> stream() {
        // The snapshot holds strong references, which keeps each listener alive until the stream
        // is done.
        List<T> live = new ArrayList<>();
        listeners.removeIf(r -> {
            T l = r.get();
            if (l != null) {
                live.add(l);
            }
            return l == null;
        });
        return live.stream();
    }
}
