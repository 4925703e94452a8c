/*
 * Runs a single-threaded cooperative loop that pulls one event per pass from a queue and
 * dispatches it by type: script callbacks go to the canvas VM, draw requests are batched into a
 * repaint, and heartbeat events run garbage collection or stop audio. Between events it fires due
 * timers from a deadline-sorted queue, delivers a buffered key press to the layer stack, and turns
 * pause, resume and stop requests (pending flags) into lifecycle events sent through world. paint
 * merges the batched dirty rectangles and composites the sorted layers over them. initialize must
 * run before the other methods, and releaseAll nulls the shared statics when the engine stops.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Game event loop and orchestrator
public final class GameEngine extends Handle {

    // ── Singleton ───────────────────────────────────────────────────
    public static GameEngine instance = null;

    /**
     * Captured from SplashCanvas.instance in initialize; every VM callback and repaint goes
     * through it.
     */
    private static SplashCanvas canvas;

    // ── Core Queues ─────────────────────────────────────────────────
    private static CircularQueue eventQueue;         // main event pump
    /**
     * Running timers sit at the front in ascending deadline order and stopped timers after them;
     * the firing loop in run and insertTimer, bumpTimer and delayTimer all rely on this order.
     */
    static CircularQueue scheduled;          // sorted timer queue
    /**
     * Kept sorted by ascending level by insertLayer, so paint composites from index 0 upward and
     * keys are broadcast from the top index down.
     */
    private static CircularQueue layers;             // canvas layer stack
    /**
     * Filled by type-1 events in run and emptied by paint.
     */
    private static CircularQueue drawQueue;          // per-frame draw list

    // ── Timers ──────────────────────────────────────────────────────
    private static PausableTimer slowTimer;          // periodic GC / 2s
    /**
     * The two heartbeat timers are not in scheduled; runIfDue checks them directly on each pass.
     */
    private static PausableTimer fastTimer;          // periodic audio / 500ms

    // ── Clipping & Rendering ────────────────────────────────────────
    private static Rect clipRect;              // current paint clip
    /**
     * Holds pairwise intersections while paint measures overlap, and then the merged region when
     * rectangles are combined.
     */
    private static Rect scratchRect;           // reusable scratch rect
    /**
     * Draw targets are clipped to these 128 by 160 bounds before being merged.
     */
    private static Rect screenRect;            // full-screen bounds

    // ── State Flags ─────────────────────────────────────────────────
    public static boolean paused;
    /**
     * Set true by the constructor, so a stop issued before run starts sends the stop event at once
     * instead of going through the pending flags.
     */
    private static boolean stopRequested;

    // ── Array / Resource Pool ───────────────────────────────────────
    public static Array resources;

    // ── Key Input ───────────────────────────────────────────────────
    public static MultiTapInput keyTarget; // layer receiving keys; null sends them to all visible layers

    // ── Viewport ────────────────────────────────────────────────────
    private static boolean layoutDirty;     // viewport changed → redraw full screen

    /**
     * Its createReply builds the lifecycle events (1 paused, 2 resumed, 3 stopping) that postEvent
     * runs.
     */
    public static Font2 world;

    // ── Timing ──────────────────────────────────────────────────────
    public static long startTime;         // epoch ms, frame base
    /**
     * On resume startTime is moved forward so the elapsed clock skips the pause; paused at 5000 ms
     * elapsed, resumed at wall time T, startTime becomes T-5000 and the clock reads 5000 again.
     */
    private static int pausedElapsed = 0;  // snapshot on pause
    /**
     * Also stamped with the wall time each time an event is dequeued.
     */
    private static long pauseStart = 0L;

    // ── Completion / Navigation ─────────────────────────────────────
    public static boolean finished;        // set when stop completes
    public static int currentScreen;       // tag of the active screen

    // ── Key Batch Buffer ────────────────────────────────────────────
    // Flat: [key, isRepeat, repeatCount] triplets
    private static int[] keyBuffer = new int[3];
    /**
     * Stays at 0 or 1, because the buffer holds a single triplet and recordKey keeps only the
     * newest key.
     */
    private static int keyCount = 0;

    // ── Key Repeat Detection ────────────────────────────────────────
    private static int lastKeyTime;
    private static int lastKey;
    /**
     * Counts how many times in a row the same key arrived between 400 and 999 ms after the
     * previous one.
     */
    public static int repeatCount;

    // ── Pending State Bitmask ───────────────────────────────────────
    private static byte pendingFlags;

    // ── Public API ──────────────────────────────────────────────────

    public static void requestStop() {
        // Ends run after the current pass without posting the stop event or releasing state.
        stopRequested = true;
    }

    private GameEngine() {
        super((byte) 10);

        eventQueue = new CircularQueue(16);
        layers = new CircularQueue(16);
        scheduled = new CircularQueue(8);
        drawQueue = new CircularQueue(4);

        // slow heartbeat: GC every 2000ms
        slowTimer = new PausableTimer();
        slowTimer.callback.type = 4;
        slowTimer.remaining = 2000;
        slowTimer.duration = 2000;
        slowTimer.running = true;
        slowTimer.repeating = true;
        slowTimer.startTime = 0;

        // fast heartbeat: audio stop check every 500ms
        fastTimer = new PausableTimer();
        fastTimer.callback.type = 5;
        fastTimer.remaining = 500;
        fastTimer.duration = 500;
        fastTimer.running = true;
        fastTimer.repeating = true;
        fastTimer.startTime = 0;

        paused = false;
        // Lets stop() act immediately if it is called before run has started; run clears the flag
        // on entry.
        stopRequested = true;
        keyTarget = null;

        clipRect = new Rect(0, 0, 0, 0);
        scratchRect = new Rect(0, 0, 0, 0);
        // Fixed screen size used to clip draw targets.
        screenRect = new Rect(0, 0, 128, 160);
        layoutDirty = false;

        world = new Font2();

        // Every timestamp in the engine is an int count of milliseconds since this base.
        startTime = System.currentTimeMillis();
        repeatCount = 0;

        lastKey = 0;
        lastKeyTime = 0;

        finished = false;
        currentScreen = 0;
        pendingFlags = 0;
    }

    public static void initialize() {
        canvas = SplashCanvas.instance;
        // The constructor resets every static queue, timer and flag, so calling initialize again
        // discards any pending state.
        instance = new GameEngine();
    }

    public static void setCurrentScreen(int screenTag) {
        currentScreen = screenTag;
    }

    // ── Timer Scheduling API ────────────────────────────────────────

    public static PausableTimer[] getTimersOfScreen(int screen) {
        // Counts first so the result array is sized exactly; returns null rather than an empty
        // array when no timer matches.
        int count = 0;
        for (int i = 0; i < scheduled.size; i++)
            if (((PausableTimer) scheduled.get(i)).screen == screen) count++;
        if (count == 0) return null;
        PausableTimer[] result = new PausableTimer[count];
        int idx = 0;
        for (int i = 0; i < scheduled.size && idx < count; i++) {
            PausableTimer t = (PausableTimer) scheduled.get(i);
            if (t.screen == screen) result[idx++] = t;
        }
        return result;
    }

    /**
     * Events posted before initialize or after releaseAll are dropped.
     */
    public static void post(Buffer event) {
        if (instance != null)
            eventQueue.enqueue(event);
    }

    // ── Main Event Loop ─────────────────────────────────────────────

    public static void run() {
        if (resources == null)
            resources = new Array();

        int idleLoops = 0;
        // Restored when the loop ends, so the VM callbacks made inside it leave Interpreter.pc as
        // the caller had it.
        int savedPc = Interpreter.pc;
        ObjectValue chainDraw;
        ReplyPacket replyPayload;

        stopRequested = false;

        while (!stopRequested) {

            // ── Drain event queue ───────────────────────────────
            if (!paused && pendingFlags == 0 && eventQueue.size > 0) {
                pauseStart = System.currentTimeMillis();
                Buffer current = (Buffer) eventQueue.dequeue();
                if (current == null) continue;

                switch (current.type) {
                    case 0: {
                        // Events tagged for another screen go back to the tail and cycle until
                        // their screen becomes current.
                        if (current.screen == currentScreen)
                            canvas.vm.callFrame(current);
                        else
                            eventQueue.enqueue(current);
                        break;
                    }

                    case 1: {
                        chainDraw = (ObjectValue) current;
                        // Taken out of the owner's history so removeLayer's drainInto no longer
                        // tracks an event that has already been consumed.
                        chainDraw.owner.history.remove(chainDraw);
                        drawQueue.enqueue(current);

                        // batch consecutive draw events
                        while (eventQueue.size > 0) {
                            Buffer peek = (Buffer) eventQueue.get(0);
                            if (peek.type != 1) break;
                            chainDraw = (ObjectValue) peek;
                            chainDraw.owner.history.remove(chainDraw);
                            drawQueue.enqueue(eventQueue.dequeue());
                        }

                        // Leaving custom paint sets layoutDirty, so the next paint also redraws
                        // the whole viewport.
                        if (SplashCanvas.useCustomPaint) {
                            SplashCanvas.useCustomPaint = false;
                            layoutDirty = true;
                        }
                        // Handshake with the paint thread: the flag is cleared, a repaint is
                        // forced, and the loop spins until the canvas sets paintLocked again; an
                        // error caught during painting is then rethrown here and leaves run.
                        SplashCanvas.paintLocked = false;
                        canvas.repaint();
                        canvas.serviceRepaints();
                        while (!SplashCanvas.paintLocked)
                            Thread.yield();
                        if (SplashCanvas.paintError != null)
                            throw SplashCanvas.paintError;
                        break;
                    }

                    case 2: {
                        ValueRef chain = (ValueRef) current;
                        // The callback runs only once BitUtil.loaded is set, but the event leaves
                        // its owner's history either way.
                        if (BitUtil.loaded)
                            canvas.vm.callFrame(chain);
                        chain.owner.history.remove(chain);
                        break;
                    }

                    case 3: {
                        replyPayload = (ReplyPacket) current;
                        // Replies for a screen other than the current one are requeued rather than
                        // dropped.
                        if (replyPayload.owner.screen != currentScreen) {
                            eventQueue.enqueue(current);
                            break;
                        }
                        canvas.vm.callFrame(replyPayload);
                        replyPayload.owner.queue.remove(replyPayload);
                        break;
                    }

                    case 4: {
                        collectGarbage();
                        slowTimer.queue.remove(current);
                        break;
                    }

                    case 5: {
                        Audio.stopAll();
                        fastTimer.queue.remove(current);
                        break;
                    }

                    case 8:
                        SmsSender.instance.abort(current);
                        break;

                    case 9:
                        canvas.vm.callFrame(current);
                        break;

                    default:
                        System.out.println("something is dubious");
                        break;
                }
            }

            // ── Idle yield ──────────────────────────────────────
            if (++idleLoops > 3) {
                try { Thread.sleep(20L); } catch (InterruptedException e) { }
                Thread.yield();
                idleLoops = 0;
            }

            // ── Process pending state flags ─────────────────────
            if (pendingFlags != 0) {

                // Flags are handled in bit order, so a pause followed quickly by a resume (flags
                // 0x03) posts event 1 and then event 2.
                if ((pendingFlags & 0x01) != 0) {
                    pendingFlags &= ~0x01;
                    postEvent(1);
                }
                if ((pendingFlags & 0x02) != 0) {
                    pendingFlags &= ~0x02;
                    postEvent(2);
                }
                // Stopping posts event 3, releases all engine state and sets the stop flag, so the
                // loop exits below before touching the now-null queues.
                if ((pendingFlags & 0x04) != 0) {
                    postEvent(3);
                    releaseAll();
                    finished = true;
                    stopRequested = true;
                }
                if (stopRequested) break;
            }

            // ── Fire timers + flush key buffer ──────────────────
            if (!paused && pendingFlags == 0) {
                // Elapsed milliseconds since startTime, which resume shifts forward so paused time
                // is not counted.
                int now = (int) (System.currentTimeMillis() - startTime);

                runIfDue(slowTimer, now);
                runIfDue(fastTimer, now);

                // Because the queue is sorted, the loop can stop at the first timer that is
                // stopped or not yet due.
                while (GameEngine.scheduled.size > 0) {
                    PausableTimer t = (PausableTimer) GameEngine.scheduled.get(0);
                    if (!t.running) break;
                    long deadline = t.getDeadline();
                    if (deadline > now) break;

                    Buffer fired = t.callback.createReply(new int[]{ t.index });
                    eventQueue.enqueue(fired);

                    // A one-shot timer is marked stopped and moved to the tail, behind every
                    // running timer.
                    if (!t.repeating) {
                        GameEngine.scheduled.remove(t);
                        t.running = false;
                        GameEngine.scheduled.enqueue(t);
                    } else {
                        t.startTime = now;
                        t.remaining = t.duration;
                        deadline = t.getDeadline();

                        int ins = 0;
                        while (++ins < GameEngine.scheduled.size) {
                            PausableTimer below = (PausableTimer) GameEngine.scheduled.get(ins);
                            if (!below.running) break;
                            if (below.getDeadline() >= deadline) break;
                            GameEngine.scheduled.set(ins - 1, below);
                        }
                        GameEngine.scheduled.set(ins - 1, t);
                    }
                }

                // Until BitUtil.loaded is set, buffered keys are thrown away without being
                // delivered.
                if (keyCount > 0) {
                    if (BitUtil.loaded) {
                        for (int i = 0; i < keyCount; i++) {
                            int base = i * 3;
                            // With no key target the key goes to every layer that is both visible
                            // and shown, starting from the top of the stack.
                            if (keyTarget == null) {
                                for (int j = GameEngine.layers.size - 1; j >= 0; j--) {
                                    MultiTapInput layer = (MultiTapInput) GameEngine.layers.get(j);
                                    if (layer.visible && layer.shown)
                                        layer.handleKey(keyBuffer[base], keyBuffer[base + 1] != 0, keyBuffer[base + 2]);
                                }
                            } else {
                                keyTarget.handleKey(keyBuffer[base], keyBuffer[base + 1] != 0, keyBuffer[base + 2]);
                            }
                        }
                    }
                    keyCount = 0;
                }
            }
        }

        Interpreter.pc = savedPc;
    }

    // ── Mark-and-Sweep (called for slow timer events) ───────────────

    static void collectGarbage() {
        // Runs on each slow heartbeat; it marks and sweeps only when the heap is flagged dirty,
        // and always ends by deciding whether to call System.gc and yielding.
        int i, j, value, slot, length;
        byte type;
        DataHolder[] classes;
        byte[] kinds;
        int[] registers;
        int now;

        HandleTable ht = canvas.vm.heap;
        if (ht.dirty) {

            // Register kinds: 16 an object, 48 a native handle, 64 an array

            // Scan the static fields of the classes for live references
            for (i = (classes = ht.owner.classes).length - 1; i != 0; i--) {
                for (j = classes[i].staticFieldCount - 1; j >= 0; j--) {
                    type = classes[i].staticFieldTypes[j];
                    value = classes[i].staticValues[j];

                    // Tag 16 is passed to markArray, tag 64 to markObject, and tag 48 marks the
                    // native handle object through Interpreter.mark.
                    if (type == 16)
                        ht.markArray(value);
                    else if (type == 48)
                        Interpreter.mark(ht.handles[value]);
                    else if (type == 64)
                        ht.markObject(value);
                }
            }

            // Scan the registers of the call frames for live references
            for (i = ht.owner.frameCount - 1; i >= 0; i--) {
                kinds = ht.owner.frames[i].kinds;
                registers = ht.owner.frames[i].registers;
                // Frames with no kinds or registers are skipped.
                if (kinds == null || registers == null) continue;
                for (j = 0; j < kinds.length; j++) {
                    if (kinds[j] == 16)
                        ht.markArray(registers[j]);
                    else if (kinds[j] == 64)
                        ht.markObject(registers[j]);
                    else if (kinds[j] == 48)
                        Interpreter.mark(ht.handles[registers[j]]);
                }
            }

            // Scan the registers of the current frame for live references
            if (ht.owner.registers != null) {
                for (i = 0; i < ht.owner.kinds.length; i++) {
                    if (ht.owner.kinds[i] == 16)
                        ht.markArray(ht.owner.registers[i]);
                    else if (ht.owner.kinds[i] == 64)
                        ht.markObject(ht.owner.registers[i]);
                    else if (ht.owner.kinds[i] == 48)
                        Interpreter.mark(ht.handles[ht.owner.registers[i]]);
                }
            }

            // Scan engine-level references
            if (instance != null) {
                // Engine-held objects count as roots, as do the resource items, layers, timers and
                // queued events below.
                Object[] held = { instance, world, keyTarget, resources, BitUtil.textModel, BitUtil.font, BitUtil.viewport, SmsSender.instance };
                for (i = 0; i < held.length; i++)
                    Interpreter.mark(held[i]);
                if (resources != null && Array.items != null) {
                    for (i = 0; i < Array.items.length; i++)
                        Interpreter.mark(Array.items[i]);
                }
                for (i = layers.size - 1; i >= 0; i--)
                    Interpreter.mark((MultiTapInput) layers.get(i));
                for (i = GameEngine.scheduled.size - 1; i >= 0; i--)
                    Interpreter.mark(GameEngine.scheduled.get(i));
                for (i = 0; i < eventQueue.size; i++) {
                    Buffer pending = (Buffer) eventQueue.get(i);
                    Interpreter.mark(pending);
                }
            }

            // Sweep: reclaim unmarked entries
            int liveArrays = 0, liveHandles = 0, liveObjects = 0;
            // This loop runs exactly once, for list 0.
            for (i = 0; i <= 0; i++) {
                int next;
                // Walks the linked list through arrayCells.next until a slot with a null entry;
                // the live list is rebuilt starting from 0 so it ends on the same terminator. A
                // mark of -1 means reached: the mark is reset and the slot relinked as live.
                // Unreached arrays longer than 32 are dropped to the general free list; shorter
                // ones keep their storage on a per-length list, so an unreached int[8] goes to
                // freeBySize[8].
                for (slot = ht.arrayLists[i]; ht.intArrays[slot] != null; slot = next) {
                    next = ht.arrayCells[slot].next;
                    if (ht.arrayCells[slot].mark != -1) {
                        if ((length = ht.intArrays[slot].length) > 32) {
                            ht.intArrays[slot] = null;
                            ht.arrayCells[slot].next = ht.arrayFreeHead;
                            ht.arrayFreeHead = slot;
                        } else {
                            ht.arrayCells[slot].next = ht.freeBySize[length];
                            ht.freeBySize[length] = slot;
                        }
                    } else {
                        ht.arrayCells[slot].mark = 0;
                        ht.arrayCells[slot].next = liveArrays;
                        liveArrays = slot;
                    }
                }
                ht.arrayLists[i] = 0;

                for (slot = ht.handleLists[i]; ht.handles[slot] != null; slot = next) {
                    next = ht.handleCells[slot].next;
                    if (ht.handleCells[slot].mark != -1) {
                        // The handle's index is cleared before the slot is freed.
                        ht.handles[slot].index = 0;
                        ht.handles[slot] = null;
                        ht.handleCells[slot].next = ht.handleFreeHead;
                        ht.handleFreeHead = slot;
                    } else {
                        ht.handleCells[slot].mark = 0;
                        ht.handleCells[slot].next = liveHandles;
                        liveHandles = slot;
                    }
                }
                ht.handleLists[i] = 0;

                for (slot = ht.objectLists[i]; ht.objects[slot] != null; slot = next) {
                    next = ht.objectCells[slot].next;
                    if (ht.objectCells[slot].mark != -1) {
                        ht.objects[slot] = null;
                        ht.objectCells[slot].next = ht.objectFreeHead;
                        ht.objectFreeHead = slot;
                    } else {
                        ht.objectCells[slot].mark = 0;
                        ht.objectCells[slot].next = liveObjects;
                        liveObjects = slot;
                    }
                }
                ht.objectLists[i] = 0;
            }
            ht.arrayLists[0] = liveArrays;
            ht.handleLists[0] = liveHandles;
            ht.objectLists[0] = liveObjects;
            // Clearing dirty means later heartbeats skip marking until the heap is dirtied again.
            ht.epoch = 0;
            ht.dirty = false;
        }

        // Decide whether to give GC a hint to run
        boolean hint = true;
        for (i = 0; i < eventQueue.size; i++)
            if (((Buffer) eventQueue.get(i)).type != 4
             && ((Buffer) eventQueue.get(i)).type != 5) {
                hint = false;
                break;
            }
        if (hint) {
            now = (int) (System.currentTimeMillis() - startTime);
            if (GameEngine.scheduled.size > 0) {
                PausableTimer next = (PausableTimer) GameEngine.scheduled.get(0);
                if (next.running && next.getDeadline() - now < 1000L)
                    hint = false;
            }
        }
        if (hint) System.gc();
        Thread.yield();
    }

    // ── Rendering ───────────────────────────────────────────────────

    public static void paint(Graphics g) {
        // Sets running on the VM even when there is nothing to draw.
        canvas.vm.running = true;
        if (drawQueue.size == 0) return;

        // The union is built in clipRect, a copy, so the first draw target is not widened by later
        // unions.
        Rect overlap = ((ObjectValue) drawQueue.get(0)).target;
        GameEngine.clipRect.copyFrom(overlap);
        overlap = GameEngine.clipRect;

        // Merge overlapping rects to minimize redraw area
        CircularQueue rects = new CircularQueue(drawQueue.size);
        if (layoutDirty) {
            Rect.union(overlap, overlap, BitUtil.viewport);
            rects.enqueue(BitUtil.viewport);
            layoutDirty = false;
        }

        Buffer peek;
        while ((peek = (Buffer) drawQueue.dequeue()) != null) {
            // Each target is clipped to the screen in place, and one that falls fully off screen
            // is skipped.
            if (!Rect.intersection(((ObjectValue) peek).target, ((ObjectValue) peek).target, screenRect)) continue;
            ((ObjectValue) peek).owner.buffer.clip = null;
            Rect.union(overlap, overlap, ((ObjectValue) peek).target);

            // Rect.contains(inner, outer) tests whether the first rectangle lies inside the
            // second: a target inside an existing one is dropped, and existing rectangles inside
            // the target are removed.
            boolean unique = true;
            for (int i = 0; i < rects.size; i++) {
                Rect a = (Rect) rects.get(i);
                if (Rect.contains(((ObjectValue) peek).target, a)) {
                    unique = false;
                    break;
                }
                if (Rect.contains(a, ((ObjectValue) peek).target)) {
                    rects.remove(a);
                    i--;
                }
            }
            if (unique) rects.enqueue(((ObjectValue) peek).target);
        }

        // Several rectangles are replaced by their union when the union is under 120% of their
        // summed area or their pairwise overlap exceeds 30% of it; two adjacent 10x10 rectangles
        // give 200 < 240 and merge, while two 10x10 rectangles at opposite corners of a 100x100
        // union stay separate.
        int totalArea = overlap.width * overlap.height;
        int partialArea = 0;
        int fullArea = 0;
        for (int i = 0; i < rects.size; i++) {
            Rect a = (Rect) rects.get(i);
            partialArea += a.width * a.height;
            for (int j = i + 1; j < rects.size; j++) {
                Rect b = (Rect) rects.get(j);
                if (Rect.intersection(scratchRect, a, b))
                    fullArea += scratchRect.width * scratchRect.height;
            }
        }

        if (totalArea < 120 * partialArea / 100 || fullArea > 30 * partialArea / 100) {
            scratchRect.copyFrom(overlap);
            // Empties the queue by resetting its internal fields directly, then leaves the merged
            // union as the only region.
            while (rects.size > 0) {
                rects.items.setElementAt(null, rects.head);
                rects.head = (rects.head + 1) % rects.capacity;
                rects.size--;
            }
            rects.head = 0;
            rects.tail = 0;
            rects.enqueue(scratchRect);
        }

        int ri = -1;
        while (++ri < rects.size) {
            Rect dirtyRegion = (Rect) rects.get(ri);

            // Find the topmost opaque layer covering the region (0xFF00FF marks a transparent layer)
            int li = layers.size;
            // Searches down to index 1 for the topmost shown opaque layer that fully covers the
            // region; layers below it are hidden, so compositing starts there, or at index 0 if
            // none is found.
            while (--li > 0) {
                MultiTapInput overlay = (MultiTapInput) layers.get(li);
                if (overlay.shown && overlay.color != 0xFF00FF && Rect.contains(dirtyRegion, overlay.bounds)) break;
            }

            // Composite layers bottom-to-top
            while (li < layers.size) {
                MultiTapInput overlay;
                if ((overlay = (MultiTapInput) layers.get(li++)).shown) {
                    Rect bounds = overlay.bounds;
                    Canvas2 buffer = overlay.buffer;
                    // clipRect is reused here as the part of the region inside this layer; layers
                    // that do not overlap the region are skipped.
                    if (!Rect.intersection(GameEngine.clipRect, bounds, dirtyRegion)) continue;

                    // Request a redraw if the buffer's clip does not cover this region
                    if (buffer.clip == null || !Rect.contains(GameEngine.clipRect, buffer.clip)) {
                        buffer.reset();
                        buffer.clip = new Rect(GameEngine.clipRect);
                        Buffer act = overlay.listener.createReply(new int[]{ overlay.index, buffer.index, buffer.clip.index });
                        canvas.vm.callFrame(act);
                        overlay.history.remove(act);
                    }

                    // The clip is set in screen coordinates, then both the graphics and clipRect
                    // shift into layer-local coordinates; the two translations afterwards undo
                    // this for the next layer.
                    g.setClip(GameEngine.clipRect.x, GameEngine.clipRect.y, GameEngine.clipRect.width, GameEngine.clipRect.height);
                    g.translate(bounds.x, bounds.y);
                    GameEngine.clipRect.translate(-bounds.x, -bounds.y);
                    if (overlay.color != 0xFF00FF) {
                        g.setColor(overlay.color);
                        g.fillRect(GameEngine.clipRect.x, GameEngine.clipRect.y, GameEngine.clipRect.width, GameEngine.clipRect.height);
                    }
                    buffer.draw(g, GameEngine.clipRect);
                    GameEngine.clipRect.translate(bounds.x, bounds.y);
                    g.translate(-bounds.x, -bounds.y);
                }
            }
        }
    }

    // ── Layer Management ────────────────────────────────────────────

    public static MultiTapInput createLayer(Rect bounds) {
        MultiTapInput layer = new MultiTapInput(bounds);
        insertLayer(layer);
        return layer;
    }

    /**
     * Insertion step of an insertion sort by level; the new layer goes above existing layers of
     * equal level because the shift stops at the first level that is less than or equal.
     */
    protected static void insertLayer(MultiTapInput layer) {
        layers.enqueue(layer);
        int i = layers.size - 2;
        while (i >= 0) {
            MultiTapInput below = (MultiTapInput) layers.get(i);
            if (below.level <= layer.level) break;
            layers.set(i + 1, below);
            i--;
        }
        layers.set(i + 1, layer);
    }

    /**
     * Also removes from the event queue every event still listed in the layer's history.
     */
    public static void removeLayer(MultiTapInput layer) {
        layers.remove(layer);
        drainInto(layer.history);
        layer.buffer.reset();
    }

    // ── Timer Scheduling ────────────────────────────────────────────

    private static void runIfDue(PausableTimer t, int now) {
        // Reschedules from now rather than from the missed deadline, so a late heartbeat fires
        // once instead of catching up.
        if (t.getDeadline() <= now) {
            eventQueue.enqueue(t.callback.createReply(new int[]{ t.index }));
            t.startTime = now;
            t.remaining = t.duration;
        }
    }

    /**
     * Only acts on a timer already in the queue; it moves the timer toward the front past entries
     * that are stopped or due later, stopping behind the first running timer due no later than it.
     */
    protected static void insertTimer(PausableTimer t) {
        int i = scheduled.size;
        while (--i >= 0) {
            if (t == scheduled.get(i)) break;
        }
        if (i < 0) return;

        long deadline = t.getDeadline();

        while (--i >= 0) {
            if (((PausableTimer) scheduled.get(i)).running
             && ((PausableTimer) scheduled.get(i)).getDeadline() <= deadline) break;
            scheduled.set(i + 1, scheduled.get(i));
        }
        scheduled.set(i + 1, t);
    }

    /**
     * Moves the timer back to the end of the running section, just before the first stopped timer,
     * or to the tail; it returns if the timer is absent.
     */
    protected static void bumpTimer(PausableTimer t) {
        int i = -1;
        while (++i < scheduled.size) {
            if (t == scheduled.get(i)) break;
        }
        if (i == scheduled.size) return;
        while (++i < scheduled.size) {
            if (!((PausableTimer) scheduled.get(i)).running) break;
            scheduled.set(i - 1, scheduled.get(i));
        }
        scheduled.set(i - 1, t);
    }

    /**
     * Moves the timer later past running timers that are due before it, keeping the sorted order
     * after its deadline grows.
     */
    protected static void delayTimer(PausableTimer t) {
        int i = -1;
        while (++i < scheduled.size) {
            if (t == scheduled.get(i)) break;
        }
        if (i == scheduled.size) return;

        long deadline = t.getDeadline();
        while (++i < scheduled.size) {
            if (!((PausableTimer) scheduled.get(i)).running) break;
            if (((PausableTimer) scheduled.get(i)).getDeadline() >= deadline) break;
            scheduled.set(i - 1, scheduled.get(i));
        }
        scheduled.set(i - 1, t);
    }

    // ── State Management ────────────────────────────────────────────

    private static void postEvent(int flag) {
        // Runs the lifecycle callback synchronously through the VM instead of queueing it.
        Buffer pending = world.createReply(new int[]{ flag });
        canvas.vm.callFrame(pending);
    }

    /**
     * The flags are replaced by 0x01, which drops a resume still pending, unless a stop is
     * pending; the elapsed time is saved so resume can re-base the clock.
     */
    public static void pause() {
        if (paused) return;
        paused = true;
        pauseStart = System.currentTimeMillis();
        pausedElapsed = (int) (pauseStart - startTime);
        Audio.pauseAll();
        Audio.activeCount--;
        if ((pendingFlags & 0x04) == 0)
            pendingFlags = 0x01;
    }

    /**
     * Discards a buffered key and re-bases startTime; the resume flag is added to, not substituted
     * for, a pending pause.
     */
    public static void resume() {
        if (!paused) return;
        keyCount = 0;
        startTime = System.currentTimeMillis() - pausedElapsed;
        if ((pendingFlags & 0x04) == 0)
            pendingFlags |= 0x02;
        paused = false;
    }

    /**
     * After a failed load the engine tears down with no event; if run is not active it posts the
     * stop event and tears down at once; otherwise it sets the flag so the loop posts it between
     * events.
     */
    public static void stop() {
        if (SplashCanvas.loadFailed) {
            releaseAll();
            finished = true;
            stopRequested = true;
            return;
        }
        if (stopRequested) {
            postEvent(3);
            releaseAll();
            finished = true;
            return;
        }
        pendingFlags = 0x04;
    }

    /**
     * Afterwards post ignores new events because instance is null, and the queues can no longer be
     * used.
     */
    private static void releaseAll() {
        instance = null;
        canvas = null;

        eventQueue = null;
        scheduled = null;
        layers = null;
        drawQueue = null;

        slowTimer = null;
        fastTimer = null;

        clipRect = null;
        scratchRect = null;
        screenRect = null;

        Frame.clipRect = null;
        Animation.clipRect = null;

        keyTarget = null;
        world = null;

        Array.clear();
        resources = null;
        SmsSender.instance = null;
    }

    // ── Key Recording ───────────────────────────────────────────────

    public static void recordKey(int key) {
        // Keys are ignored until BitUtil.loaded is set.
        if (!BitUtil.loaded) return;

        int hasRepeat;
        int now = (int) (System.currentTimeMillis() - startTime);

        // Discard keys arriving too fast (< 400ms apart)
        if (now - lastKeyTime < 400) return;

        // Counts as a repeat only when the same key comes 400 to 999 ms after the last one: key 5
        // at 1000 and again at 1600 gives repeatCount 1; again at 2700 resets it to 0.
        if (now - lastKeyTime < 1000 && lastKey == key) {
            repeatCount++;
            hasRepeat = 1;
        } else {
            repeatCount = 0;
            hasRepeat = 0;
        }

        lastKey = key;
        lastKeyTime = now;

        // Shift buffer if full
        if (keyCount == 1) {
            for (int i = 0; i < keyBuffer.length - 3; i++)
                keyBuffer[i] = keyBuffer[i + 3];
            keyCount--;
        }

        int base = keyCount * 3;
        keyBuffer[base++] = key;
        keyBuffer[base++] = hasRepeat != 0 ? 1 : 0;
        keyBuffer[base] = repeatCount;
        keyCount++;
    }

    // ── Queue Utilities ─────────────────────────────────────────────

    static void drainInto(CircularQueue other) {
        Object val;
        // Empties the given queue and removes each of its entries from the event queue.
        while ((val = other.dequeue()) != null)
            eventQueue.remove(val);
    }

    // Takes the waiting events of a source out of the queue, delivering them when asked
    static void takeEvents(Buffer source, boolean deliver) {
        for (int i = 0; i < eventQueue.size; i++) {
            Buffer event = (Buffer) eventQueue.get(i);
            if (event.source == source) {
                eventQueue.remove(event);
                // Steps the index back after each removal so the element that moved into this
                // position is not skipped.
                i--;
                if (deliver) canvas.vm.callFrame(event);
            }
        }
    }

    public static void removeByTag(int screenTag) {
        // Removes every queued event tagged with the given screen, stepping back after each
        // removal so none is missed.
        for (int i = 0; i < eventQueue.size; i++) {
            Buffer event = (Buffer) eventQueue.get(i);
            if (event.screen == screenTag) {
                eventQueue.remove(event);
                i--;
            }
        }
    }
}
