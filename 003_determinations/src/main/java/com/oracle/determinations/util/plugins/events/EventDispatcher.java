package com.oracle.determinations.util.plugins.events;

import com.oracle.determinations.util.plugins.events.handlers.EventHandler;
import com.oracle.determinations.util.reflection.ClassWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// Class for maintaining the registered event handlers and dispatching events to them
public final class EventDispatcher {

    // By convention, handlers of a particular class of event (Event ev)
    // must define a public method named "handleEvent" that takes two parameters
    // Object sender (the object that is sourcing and dispatching the event)
    // and Event ev (ev.getClass())
    private static final String HANDLE_METHOD = "handleEvent";

    /**
     * Event class mapped to its registered handler objects, in registration order.
     */
    private Map<Class<?>, ArrayList<EventHandler>>  handlerRegistry = null;
    /**
     * Event class mapped to a wrapper of its handler interface, which is used to invoke
     * handleEvent.
     */
    private Map<Class<?>, ClassWrapper> eventToHandlerInterface = null;
    /**
     * Handler interface mapped to its event class; registerHandler matches against these keys.
     */
    private Map<Class<?>, Class<?>> handlerToEventInterface = null;


    // Create a dispatcher with no registered events
    public EventDispatcher() {
        this(new HashMap<Class<?>, Class<?>>());
    }

    /**
     * Registration and deregistration take the write lock, while dispatch takes the read lock so
     * events can fire concurrently.
     */
    ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * The event-to-handler map is fixed here; handlers registered later must implement one of
     * these handler interfaces.
     */
    public EventDispatcher(Map<Class<?>, Class<?>> eventsAndHandlers) {
        // Register every Event class in the event to handler class map
        handlerToEventInterface = new HashMap<Class<?>, Class<?>>(eventsAndHandlers.size());
        eventToHandlerInterface = new HashMap<Class<?>, ClassWrapper>(eventsAndHandlers.size());
        handlerRegistry = new HashMap<Class<?>, ArrayList<EventHandler>>(eventsAndHandlers.size());

        Iterator<Entry<Class<?>, Class<?>>> entryIter = eventsAndHandlers.entrySet().iterator();
        while (entryIter.hasNext()) {
            Entry<Class<?>, Class<?>> entry = entryIter.next();
            Class<?> eventClass = entry.getKey();
            Class<?> handlerClass = entry.getValue();

            ClassWrapper eventClsWrapper = new ClassWrapper(eventClass);
            ClassWrapper handlerClsWrapper = new ClassWrapper(handlerClass);

            if (!Event.class.isAssignableFrom(eventClass)) {
                throw new IllegalArgumentException(
                        "Expected concrete subclass of Event- ensure " + eventClsWrapper.getCanonicalName() + " is descendant class of Event.");
            }
            if (!EventHandler.class.isAssignableFrom(handlerClass)) {
                throw new IllegalArgumentException(
                        "Expected concrete implementation class of EventHandler- ensure " + handlerClsWrapper.getCanonicalName() + " is concrete implementation class of EventHandler.");
            }
            // Does the handler implement the handleEvent method?
            if (!handlerClsWrapper.hasMethod(HANDLE_METHOD, ClassWrapper.getVoidType(),
                        new Class<?>[] {Object.class, eventClass}, true)) {
                throw new IllegalArgumentException("Event handler interface \"" +
                    handlerClsWrapper.getCanonicalName() + "\" must implement method \" void " +
                    HANDLE_METHOD + "(Object sender, " + eventClsWrapper.getCanonicalName() +
                    " event)\"");
            }

            handlerToEventInterface.put(handlerClass, eventClass);
            // If two events share one handler interface, the later entry overwrites
            // handlerToEventInterface while both events stay dispatchable.
            eventToHandlerInterface.put(eventClass, handlerClsWrapper);
        }
    }

    // Register an object as a handler for any of the pre-defined event handler
    // interfaces
    public void registerHandler(EventHandler handler) {
        rwLock.writeLock().lock();
        try {

            // Lookup event on handler type and get list of handlers for that type
            // Handler may actually implement multiple interfaces so we must check
            // that this object is an implementation of the interface that it registers
            // for
            boolean found = false;
            Iterator<Entry<Class<?>, Class<?>>> entryIter = handlerToEventInterface.entrySet().iterator();
            while (entryIter.hasNext()) {
                Entry<Class<?>, Class<?>> entry = entryIter.next();
                Class<?> cls = entry.getKey();
                if (cls.isAssignableFrom(handler.getClass())) {
                    found = true;

                    // Example- A is a subtype of B. So an object X of type A
                    // might be used in any field, variable, or parameter
                    // declared to be of type B
                    Class<?> event = entry.getValue();
                    ArrayList<EventHandler> allHandlers = handlerRegistry.get(event);
                    if (allHandlers == null) {
                        allHandlers = new ArrayList<EventHandler>();
                        handlerRegistry.put(event, allHandlers);
                    }
                    // Registering the same object twice adds it twice, so it then receives each
                    // event twice.
                    allHandlers.add(handler);
                }
            }
            if (!found) {
                // Throws only after the whole scan, so partial registrations cannot happen.
                throw new IllegalArgumentException("There is no registered event for this handler");
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    // Deregister all handlers for a given handler interface
    public void deregisterHandlers(Class<?> handlerInterface) {
        rwLock.writeLock().lock();
        try {
            // Handlers are stored under their event class
            Class<?> event = handlerToEventInterface.get(handlerInterface);
            if (event != null) {
                handlerRegistry.remove(event);
            } else if (this.handlerRegistry.containsKey(handlerInterface)) {
                handlerRegistry.remove(handlerInterface);
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    // Fire an event of a given type with a sender
    public void fireEvent(Object sender, Event event) {
        rwLock.readLock().lock();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Event> eventClass = (Class<? extends Event>) event.getClass();
            ClassWrapper handlerWrapper = eventToHandlerInterface.get(eventClass);
            if (handlerWrapper == null) {
                // An event type that is registered but has no handlers returns silently instead of
                // throwing.
                throw new IllegalArgumentException("No handler registered for event: " + event.getClass().toString());
            }

            ArrayList<EventHandler> handlers = handlerRegistry.get(eventClass);
            if (handlers != null) {
                Iterator<EventHandler> handlerIter = handlers.iterator();
                while (handlerIter.hasNext()) {
                    EventHandler handlerObject = handlerIter.next();

                    try {
                        // Invoked by reflection through the handler interface, matching the
                        // signature that the constructor checked.
                        handlerWrapper.invokeMethod(handlerObject, HANDLE_METHOD,
                            ClassWrapper.getVoidType(),
                            new Class<?>[] {Object.class, event.getClass()},
                            new Object[] {sender, event}, true);
                    } catch (Throwable err) {
                        // Failures in a handler are ignored so the remaining handlers still run
                    }

                }
            }
        } finally {
            rwLock.readLock().unlock();
        }
    }
}
