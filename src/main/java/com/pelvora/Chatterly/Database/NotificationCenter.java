package com.pelvora.Chatterly.Database;

import java.util.ArrayList;

/**
 * Static registry of named callbacks. Delegates run synchronously on whichever thread calls
 * trigger(), in registration order.
 */
public class NotificationCenter {

    //Interface for notification delegates.
    public interface NotificationDelegate {
        public abstract void notified(String id, Object data);
    }

    //Stores notification listeners
    public static class NotificationListener {
        String name;
        NotificationDelegate delegate;
    }

    //List of current notification listeners
    static ArrayList<NotificationListener> listeners = new ArrayList<NotificationListener>();

    //Registers a delegate to a named notification. You should call unregister() when your activity dies.
    public static NotificationListener register(String name, NotificationDelegate callback) {
        NotificationListener nl = new NotificationListener();
        nl.name = name;
        nl.delegate = callback;
        // Duplicates are kept, so registering the same delegate twice for one name makes it fire
        // twice per trigger.
        listeners.add(nl);
        return nl;
    }

    //Unregisters a specific listener of a specific named signal.
    public static void unregister(NotificationListener listener) {
        listeners.remove(listener);
    }

    //Unregisters all instances of the given delegate.
    public static void unregister(NotificationDelegate delegate) {
        ArrayList<NotificationListener> toRemove = new ArrayList<NotificationListener>();
        // Listeners are matched with equals() on the delegate, whatever their name. They are
        // collected first because removing during the loop would make the iterator throw
        // ConcurrentModificationException.
        for (NotificationListener nl : listeners) if (nl.delegate.equals(delegate)) toRemove.add(nl);
        listeners.removeAll(toRemove);
    }

    //Unregisters all instances of a given delegate for a specific named notification.
    public static void unregister(String name, NotificationDelegate delegate) {
        ArrayList<NotificationListener> toRemove = new ArrayList<NotificationListener>();
        for (NotificationListener nl : listeners) {
            if (nl.name.equals(name) && nl.delegate.equals(delegate)) {
                toRemove.add(nl);
            }
        }
        listeners.removeAll(toRemove);
    }

    //Triggers the given named notification.
    public static void trigger(String name) {
        trigger(name, null);
    }

    public static void trigger(String name, Object data) {
        // A delegate must not register or unregister from inside notified(). Changing the list
        // during this loop makes the iterator throw ConcurrentModificationException.
        for (NotificationListener nl : listeners) {
            if (nl.name.equals(name)) {
                nl.delegate.notified(name, data);
            }
        }
    }
}
