/*
 * Handle of kind 20 wrapping a default-zone Calendar, set either to the current moment or to given
 * date and time fields.
 */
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
        c.set(Calendar.YEAR, y);
        // Calendar months count from 0, so January is passed as 0.
        c.set(Calendar.MONTH, mo);
        c.set(Calendar.DAY_OF_MONTH, d);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, mi);
        c.set(Calendar.SECOND, s);
        // Clearing milliseconds drops the sub-second part left over from the current time that
        // getInstance starts with.
        c.set(Calendar.MILLISECOND, 0);
    }

    public Timestamp(int y, int mo, int d) {
        this(y, mo, d, 0, 0, 0);
    }
}
