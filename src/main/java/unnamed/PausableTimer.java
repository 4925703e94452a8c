package unnamed;

/**
 * A millisecond timer registered as a handle of kind 15, with a ReplyPacket callback and a
 * four-slot CircularQueue. It is tracked in GameEngine.scheduled while active and through
 * insertTimer, bumpTimer and delayTimer while running. Times are measured relative to
 * GameEngine.startTime and stored as int. Pausing keeps only the time still left, and resuming
 * starts a fresh count from that remainder.
 */
public final class PausableTimer extends Handle {
    public boolean repeating;
    public int remaining;
    public int startTime;
    public ReplyPacket callback;
    public int duration;
    /**
     * True while the timer sits in GameEngine.scheduled; running additionally means time is
     * counting down.
     */
    private boolean active;
    public boolean running;
    public CircularQueue queue;
    public int screen;

    public PausableTimer() {
        super((byte) 15);
        this.duration = 0;
        this.active = false;
        this.callback = new ReplyPacket(this);
        this.queue = new CircularQueue(4);
        this.screen = GameEngine.currentScreen;
    }

    public PausableTimer(int delay, boolean repeating) {
        super((byte) 15);
        // Delays of zero or below are raised to 1 ms.
        this.duration = delay > 0 ? delay : 1;
        this.remaining = this.duration;
        this.repeating = repeating;
        this.active = false;
        this.callback = new ReplyPacket(this);
        this.queue = new CircularQueue(4);
        this.screen = GameEngine.currentScreen;
    }

    public final void schedule(int delay, boolean repeating) {
        // Once destroy has cleared the callback, scheduling does nothing.
        if (this.callback == null) return;
        // Removing before re-enqueueing keeps the timer in the scheduled queue at most once.
        if (this.active) GameEngine.scheduled.remove(this);
        this.duration = delay > 0 ? delay : 1;
        this.remaining = this.duration;
        this.repeating = repeating;
        this.startTime = (int) (System.currentTimeMillis() - GameEngine.startTime);
        this.active = true;
        GameEngine.scheduled.enqueue(this);
        this.running = true;
        GameEngine.insertTimer(this);
    }

    public final void restart() {
        if (this.callback == null) return;
        if (this.active) {
            GameEngine.scheduled.remove(this);
        } else if (this.duration == 0) return;
        this.remaining = this.duration;
        this.startTime = (int) (System.currentTimeMillis() - GameEngine.startTime);
        this.active = true;
        GameEngine.scheduled.enqueue(this);
        this.running = true;
        GameEngine.insertTimer(this);
    }

    public final void cancel() {
        if (this.active) {
            GameEngine.scheduled.remove(this);
            this.active = false;
        }
        this.running = false;
        // Zeroing the duration makes a later restart do nothing until schedule is called again.
        this.duration = 0;
        GameEngine.drainInto(this.queue);
    }

    public final void pause() {
        if (!this.active || !this.running) return;
        // For example, with startTime 1000 and remaining 500, a pause at relative time 1200 leaves
        // remaining at 300.
        long elapsed = (System.currentTimeMillis() - GameEngine.startTime) - this.startTime;
        this.remaining = (int) (this.remaining - elapsed);
        this.running = false;
        GameEngine.bumpTimer(this);
        GameEngine.drainInto(this.queue);
    }

    public final void addDelay(int ms) {
        // Only positive delays on an active timer are applied.
        if (!this.active || ms <= 0) return;
        this.remaining += ms;
        if (this.running) {
            GameEngine.delayTimer(this);
        }
    }

    public final void resume() {
        if (!this.active || this.running) return;
        // The count starts again from now, so after the pause above the deadline becomes the
        // resume time plus 300.
        this.startTime = (int) (System.currentTimeMillis() - GameEngine.startTime);
        this.running = true;
        GameEngine.insertTimer(this);
    }

    public final void destroy() {
        if (this.active) {
            GameEngine.scheduled.remove(this);
            this.active = false;
        }
        // With a null callback, schedule and restart return at once.
        this.callback = null;
        GameEngine.drainInto(this.queue);
    }

    protected final long getDeadline() {
        // The two ints are added as int and then widened to long.
        return this.startTime + this.remaining;
    }
}
