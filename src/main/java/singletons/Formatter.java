package singletons;

/** Shared through ObjectConverter.getSharedFormatter(). */
public class Formatter {
    public static Formatter instance;
}
