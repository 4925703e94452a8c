package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class Timestamp extends Handle {
    public Calendar calendar;

    /** Current moment. */
    public Timestamp() {
        super((byte) 20);
        this.calendar = Calendar.getInstance();
        this.calendar.setTime(new Date(System.currentTimeMillis()));
    }

    /** Explicit year, month, day, hour, minute, second. */
    public Timestamp(int y, int mo, int d, int h, int mi, int s) {
        super((byte) 20);
        Calendar c = this.calendar = Calendar.getInstance();
        c.set(1, y);
        c.set(2, mo);
        c.set(5, d);
        c.set(11, h);
        c.set(12, mi);
        c.set(13, s);
        c.set(14, 0);
    }

    public Timestamp(int y, int mo, int d) {
        this(y, mo, d, 0, 0, 0);
    }
}
