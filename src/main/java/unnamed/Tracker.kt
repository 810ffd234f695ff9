package unnamed

/** The web screen's tracker slot; it holds no state. */
class Tracker
