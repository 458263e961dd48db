package com.fenvevel;

/**
 * What a {@link NetworkExecutable} hands from its background part to its main-thread part: the
 * exception its network call threw (null on success) and, for tasks that do more than one thing,
 * which action ran.
 */
public class ResultWrapper {
    /**
     * Tasks send the ordinal, so new constants go at the end.
     */
    public enum ActionType {
        ChangePassword,
        ResetPassword
    }

    public ActionType actionType;
    public Exception exception;
}
