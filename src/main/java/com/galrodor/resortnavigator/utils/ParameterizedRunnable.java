package com.galrodor.resortnavigator.utils;

/**
 * A Runnable that carries parameters: the caller sets them with setParams and then calls run(),
 * which hands them to run(Object...). Used as the callback of the PMS cloud-function calls.
 */
public abstract class ParameterizedRunnable implements Runnable {
    private Object[] params = new Object[0];

    public ParameterizedRunnable() {
    }

    /**
     * Stores the parameters for the next run().
     */
    public void setParams(Object... params) {
        this.params = params;
    }

    @Override
    public void run() {
        run(params);
    }

    /**
     * The work, given the parameters last set with setParams (none if never set).
     */
    protected abstract void run(Object... params);
}
