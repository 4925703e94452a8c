/*
 * Tests the event loop. Timers, plain Buffers and screens call program methods that record their
 * order through a shared log static. JUnit builds a new instance for each test, so each test
 * starts from a fresh XBin with app, log at static 0 and the logging method as static method 0.
 * Every main is method 1, and handlers follow in the order they are added. The log's decimal
 * digits give the order of calls, and the phone is driven until the program ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventLoopTest {
    XBin x = new XBin();
    XBin.Cls app = x.cls(null);
    int log = app.staticField(1);

    // Static method 0 of app: log = log * 10 + digit
    public EventLoopTest() {
        // Log starts at 0, so digits 1, 2 and 9 logged in turn give 1, 12 and then 129.
        app.method(x.layout(new int[]{1, 1, 1}), new int[]{1}).op(new int[]{64, 2, app.id, log}).konst(3, 10)
                .op(new int[]{16, 2, 2, 3, 14, 2, 2, 1, 65, app.id, log, 2, 10});
    }

    XBin.Code log(XBin.Code code, int reg, int digit) {
        return code.konst(reg, digit).op(new int[]{4, app.id, 0, reg});
    }

    // A timer in reg whose callback (left in reg + 1) runs static method m
    static XBin.Code timer(XBin.Code code, int reg, int cls, int m) {
        // The timer handle stays in reg and the callback object in reg + 1; both registers are
        // overwritten, so callers must leave them free.
        return code.op(new int[]{80, reg, 15, 11, 81, reg + 1, reg, 1, 85, 9, reg + 1, cls, m});
    }

    boolean failed(Phone phone) throws Exception {
        return ((Boolean) phone.statik("SplashCanvas", "loadFailed")).booleanValue();
    }

    // main runs the loop: a plain Buffer's static and virtual handlers run, a repeating timer's
    // handler gets the timer until it asks the loop to stop, then main goes on
    @Test
    public void theLoopRunsHandlersUntilRequestStop() throws Exception {
        XBin.Cls obj = x.cls(null);
        int count = app.staticField(1);
        int arg = app.staticField(1);
        int info = app.staticField(1);
        app.staticField(1);
        obj.virtual(9, x.layout(new int[0]), new int[0]).op(new int[]{10});
        log(obj.virtual(1, x.layout(new int[]{1}), new int[0]), 1, 2).op(new int[]{10});
        XBin.Code main = app.method(x.layout(new int[]{48, 48, 1, 1, 16}), new int[0]);
        log(app.method(x.layout(new int[]{1}), new int[0]), 1, 1).op(new int[]{10});
        XBin.Code tick = app.method(x.layout(new int[]{48, 1, 1}), new int[]{1});
        // Main is method 1, the static method that logs 1 is method 2 and tick is method 3, the
        // number the first timer's callback names.
        main.konst(3, 100).konst(4, 1).op(new int[]{80, 1, 15, 10, 3, 4, 85, 2, 1, 81, 2, 1, 1, 85, 9, 2, app.id, 3})
                .op(new int[]{38, 3, 1, 65, app.id, info, 3, 85, 6, 1, 3, 85, 8, 1, 4})
                .op(new int[]{16, 3, 3, 4, 65, app.id, info + 1, 3})
                .op(new int[]{80, 1, 11, 7, 85, 9, 1, app.id, 2, 61, 5, obj.id, 9, 85, 6, 1, 5, 1, 85, 1, 1, 86, 10, 4});
        log(main, 3, 9).op(new int[]{10});
        // Tick compares count with 3 and reaches the stop request only when the jump is not taken,
        // so count ends at 3.
        tick.op(new int[]{64, 2, app.id, count, 19, 2, 65, app.id, count, 2, 38, 3, 1, 65, app.id, arg, 3}).konst(3, 3).op(new int[]{34, 2, 2, 3});
        int at = tick.jump(45, 0, 2);
        tick.op(new int[]{86, 10, 1});
        tick.land(at);
        tick.op(new int[]{10});
        x.main(app, 1, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build()).waitEnd(5000);
        assertFalse(failed(phone));
        // 129 means the static handler logged 1 and obj's virtual handler logged 2, both before
        // main went on and logged 9.
        assertEquals(129, phone.field(app.id, log));
        assertEquals(3, phone.field(app.id, count));
        // The argument tick receives must equal the value main read from the timer into info.
        assertEquals(phone.field(app.id, info), phone.field(app.id, arg));
        assertEquals(100, phone.field(app.id, info + 1));
    }

    // One-shot timers fire in deadline order: addDelay and restart move a deadline, cancel and
    // destroy drop the timer, pause keeps the remaining time and resume counts it down again
    @Test
    public void timersFireInDeadlineOrderAndPauseKeepsTheRemainingTime() throws Exception {
        int sT = app.staticField(48);
        int sF = app.staticField(48);
        int sQ = app.staticField(48);
        int out = app.staticField(1);
        for (int i = 1; i < 4; i++) app.staticField(1);
        XBin.Code main = app.method(x.layout(new int[]{48, 48, 1, 1, 1}), new int[0]);
        // ms[d-1] is the delay of timer d; timer 9 is never started by main, and timer d runs
        // handler d, which is method d + 1.
        int[] ms = {2000, 600, 300, 1000, 2500, 3500, 800, 800, 0};
        for (int d = 1; d <= 9; d++) {
            XBin.Code h = app.method(x.layout(new int[]{48, 1, 48, 1, 1}), new int[]{1});
            if (d < 9) log(h, 2, d);
            if (d == 2) {
                h.op(new int[]{64, 3, app.id, sT, 85, 5, 3, 4, 65, app.id, out + 1, 4, 85, 14, 3, 85, 13, 3, 4, 65, app.id, out + 2, 4})
                        .op(new int[]{85, 12, 3, 4, 65, app.id, out + 3, 4, 64, 3, app.id, sQ}).konst(4, 1000).konst(5, 0)
                        .op(new int[]{85, 3, 3, 4, 5, 64, 3, app.id, sF, 85, 2, 3});
            }
            if (d == 9) h.op(new int[]{64, 3, app.id, sT, 85, 4, 3});
            if (d == 6) h.op(new int[]{86, 10, 1});
            h.op(new int[]{10});
            // Each timer reuses registers 1 and 2, so only the handles saved in sT, sF and sQ stay
            // reachable for later handlers.
            timer(main, 1, app.id, d + 1).konst(3, ms[d - 1]).konst(4, 0);
            if (d < 9) main.op(new int[]{85, 3, 1, 3, 4});
            if (d == 1) main.op(new int[]{65, app.id, sT, 1, 85, 8, 1, 5, 65, app.id, out, 5});
            if (d == 3) main.konst(3, 900).op(new int[]{85, 1, 1, 3});
            if (d == 4) main.op(new int[]{65, app.id, sF, 1});
            if (d == 7) main.op(new int[]{85, 9, 1});
            if (d == 8) main.op(new int[]{85, 7, 1});
            if (d == 9) main.op(new int[]{65, app.id, sQ, 1});
        }
        main.op(new int[]{86, 10, 4, 10});
        x.main(app, 1, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build()).waitEnd(10000);
        assertFalse(failed(phone));
        // 234516 means the timers fired in the order 2, 3, 4, 5, 1, 6. Timer 6's handler asks the
        // loop to stop, timers 7 and 8 never fire, and handler 9 logs nothing.
        assertEquals(234516, phone.field(app.id, log));
        assertEquals(2000, phone.field(app.id, out));
        int elapsed = phone.field(app.id, out + 1);
        int remaining = phone.field(app.id, out + 2);
        // Handler 2 runs at about 600 ms, so timer 1's elapsed time is about 600. Elapsed plus
        // remaining must still add up to its 2000 ms delay within 20 ms.
        assertTrue(elapsed >= 550 && elapsed < 1200);
        assertTrue(Math.abs(elapsed + remaining - 2000) < 20);
        assertEquals(0, phone.field(app.id, out + 3));
    }

    // In a timer handler, a plain Buffer: flush delivers now, pause holds until resume, stop drops, reset and close
    // remove the handlers; a handler that calls the runtime leaves its caller's place intact
    @Test
    public void eventSourcesHoldDropAndFlush() throws Exception {
        XBin.Code main = app.method(x.layout(new int[]{48, 48, 1, 1}), new int[0]);
        XBin.Code h = app.method(x.layout(new int[]{1, 48}), new int[0]);
        XBin.Code seq = app.method(x.layout(new int[]{48, 1}), new int[]{1});
        // The 300 ms timer runs seq, which is method 3; h is method 2, the handler seq attaches to
        // its Buffer.
        timer(main, 1, app.id, 3).konst(3, 300).konst(4, 0).op(new int[]{85, 3, 1, 3, 4, 86, 10, 4, 10});
        log(h, 1, 1).op(new int[]{80, 2, 5, 2, 1, 1, 1, 1, 10});
        seq.op(new int[]{80, 1, 11, 7, 85, 9, 1, app.id, 2});
        seq.op(new int[]{85, 1, 1, 85, 8, 1});
        seq.op(new int[]{85, 4, 1, 85, 1, 1});
        log(seq, 2, 8).op(new int[]{85, 5, 1, 85, 8, 1});
        seq.op(new int[]{85, 1, 1, 85, 3, 1, 85, 8, 1});
        seq.op(new int[]{85, 4, 1, 85, 1, 1, 85, 3, 1, 85, 5, 1, 85, 8, 1});
        log(seq, 2, 7).op(new int[]{85, 10, 1, 85, 1, 1, 85, 8, 1, 85, 9, 1, app.id, 2, 85, 1, 1, 85, 11, 1, 85, 1, 1, 85, 8, 1});
        log(seq, 2, 6).op(new int[]{86, 10, 1, 10});
        x.main(app, 1, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build()).waitEnd(5000);
        assertFalse(failed(phone));
        // 18176 is the digits 1, 8, 1, 7, 6. Both 1s come from h, 8, 7 and 6 come from seq itself,
        // and every other event seq sends never reaches h.
        assertEquals(18176, phone.field(app.id, log));
    }

    // Events and timer callbacks of another screen wait for it; removeByTag drops a screen's events
    @Test
    public void eventsOfAnotherScreenWait() throws Exception {
        int out = app.staticField(1);
        XBin.Code main = app.method(x.layout(new int[]{48, 48, 1, 1}), new int[0]);
        for (int d = 1; d <= 6; d++) {
            // Handlers 2 and 5 take no argument because they are Buffer handlers; the rest are
            // timer callbacks that receive the timer.
            boolean timer = d != 2 && d != 5;
            XBin.Code h = log(app.method(x.layout(new int[]{48, 1, 64, 1}), timer ? new int[]{1} : new int[0]), 2, d);
            if (d == 3) {
                h.konst(2, 0).op(new int[]{86, 10, 3, 2, 3, 56, 4, 3, 65, app.id, out, 4}).konst(2, 2)
                        .op(new int[]{86, 10, 7, 2}).konst(2, 0).op(new int[]{86, 10, 2, 2});
            }
            if (d == 4) h.konst(2, 2).op(new int[]{86, 10, 2, 2});
            if (d == 6) h.op(new int[]{86, 10, 1});
            h.op(new int[]{10});
        }
        main.konst(4, 0);
        timer(main, 1, app.id, 2).konst(3, 300).op(new int[]{85, 3, 1, 3, 4, 80, 1, 11, 7, 85, 9, 1, app.id, 3, 85, 1, 1});
        timer(main, 1, app.id, 5).konst(3, 1500).op(new int[]{85, 3, 1, 3, 4}).konst(3, 2).op(new int[]{86, 10, 2, 3});
        main.op(new int[]{80, 1, 11, 7, 85, 9, 1, app.id, 6, 85, 1, 1});
        timer(main, 1, app.id, 7).konst(3, 1800).op(new int[]{85, 3, 1, 3, 4}).konst(3, 1).op(new int[]{86, 10, 2, 3});
        timer(main, 1, app.id, 4).konst(3, 600).op(new int[]{85, 3, 1, 3, 4, 86, 10, 4, 10});
        x.main(app, 1, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build()).waitEnd(10000);
        assertFalse(failed(phone));
        int order = phone.field(app.id, log);
        // Handlers 1 and 2 may come in either order, but 3, 4 and 6 must follow and 5 must never
        // run. Out is expected to be 2, the value handler 3 read back.
        assertTrue(order == 31246 || order == 32146);
        assertEquals(2, phone.field(app.id, out));
    }

    // pauseApp/startApp/exit reach the world's handler as 1, 2, 3; timers stand still while hidden and
    // go on after, also when hidden before the loop has taken its first event
    @Test
    public void pauseResumeAndExitReachTheProgram() throws Exception {
        int ticks = app.staticField(1);
        XBin.Code main = app.method(x.layout(new int[]{48, 48, 1, 1}), new int[0]);
        app.method(x.layout(new int[]{48, 1}), new int[]{1}).op(new int[]{64, 2, app.id, ticks, 19, 2, 65, app.id, ticks, 2, 10});
        // The world's handler is static method 0, the logger, so pauseApp, startApp and exit
        // append 1, 2 and 3 to the log.
        timer(main.op(new int[]{83, 1, 10, 1, 85, 9, 1, app.id, 0}), 1, app.id, 2).konst(3, 300).konst(4, 1)
                .op(new int[]{85, 3, 1, 3, 4, 86, 10, 4});
        log(main, 3, 9).op(new int[]{10});
        x.main(app, 1, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build());
        Thread.sleep(100);
        phone.hide();
        Thread.sleep(300);
        // Hiding 100 ms after start logs 1. Showing again logs 2, giving 12, and exit logs 3
        // before main logs 9, giving 1239.
        assertEquals(1, phone.field(app.id, log));
        int frozen = phone.field(app.id, ticks);
        Thread.sleep(600);
        // Ticks must not change during the 600 ms the phone is hidden, though the 300 ms timer
        // would otherwise fire.
        assertEquals(frozen, phone.field(app.id, ticks));
        phone.show();
        Thread.sleep(600);
        assertEquals(12, phone.field(app.id, log));
        assertTrue(phone.field(app.id, ticks) > frozen);
        phone.exit();
        phone.waitEnd(5000);
        assertEquals(1239, phone.field(app.id, log));
        assertFalse(failed(phone));
    }
}
