package singletons;

/** Holds the executor shared through ObjectConverter.getSharedHandler(). */
public class HandlerHolder {
    public static HandlerExecutor instance;
}
