package singletons;

/** Shared through ObjectConverter.getSharedTracker(), made with its starting count. */
public class Tracker {
    public static Tracker instance;

    public final int count;

    public Tracker(int count) {
        this.count = count;
    }
}
