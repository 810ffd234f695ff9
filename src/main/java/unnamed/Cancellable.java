package unnamed;

/** Something registered that can be taken back, e.g. a back callback's lifecycle binding. */
public interface Cancellable {
    void cancel();
}
