package com.fenvevel;

/**
 * A transaction is a sequential operation that has a well-defined beginning
 * and a well-defined end.
 *
 */
public abstract class Transaction {
    private KES mSession;

    protected Transaction (KES session) {
        mSession = session;
    }

    /**
     * Does nothing by default, so subclasses only override it if they can stop early.
     */
    public void cancel () {}

    /**
     * Every transaction must expose an execution method.
     */
    public abstract void execute ();
}
