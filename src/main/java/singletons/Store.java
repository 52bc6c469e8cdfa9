package singletons;

/** Shared through ObjectConverter.getSharedStore(). */
public class Store {
    public static Store instance;
}
