package com.lorverex.viewer.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the event dispatchers: keeps the registered observers, and each subclass decides which
 * of them an event reaches.
 */
public abstract class AbstractObservable<T> {

    protected List<T> observers = new ArrayList<T>();

    /**
     * An observer already registered is not added twice.
     */
    public synchronized void addObserver(T observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void clear() {
        observers.clear();
    }

    public abstract void notifyObservers(NotificationEvent event);
}
