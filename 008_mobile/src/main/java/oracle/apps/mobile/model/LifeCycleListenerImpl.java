package oracle.apps.mobile.model;

import oracle.adfmf.application.LifeCycleListener;

public class LifeCycleListenerImpl implements LifeCycleListener {
    public LifeCycleListenerImpl() {
        super();
    }

    /**
     * Called when the application starts.
     */
    public void start() {
    }

    /**
     * Called when the application is shutting down; nothing is released here because nothing is
     * acquired in start().
     */
    public void stop() {
    }

    /**
     * The activate method is called if the application moves back from a suspended to an active state.
     */
    public void activate() {
    }

    /**
     * The deactivate method is called if the application moves from an active to a suspended state.
     */
    public void deactivate() {
    }
}
