/*
 * Runs record stores, SMS sending, URL opening and sound from tiny XBin programs, each in its own
 * Phone, and reads the results from statics or from the runtime's fields through reflection.
 * Programs that end on their own are awaited with waitEnd. Those that run the event loop are
 * polled by codes, or held for a set time, and then exited. Connection.messages and
 * Connection.delay are static in the SMS stub and shared across tests, so tests compare message
 * counts before and after and reset the delay in finally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.sampled.Clip;

import org.junit.Test;
import org.microemu.app.Config;
import org.microemu.cldc.sms.Connection;

// Record store, SMS (through the SMS centre stand-in of stubs/), URLs and sound
public class PhoneServicesTest {
    /**
     * Includes 0 and -128 so a zero byte and the sign bit both have to survive the round trip.
     */
    private static final int[] DATA = {7, 0, -128, 42};

    // slot = new RecordStoreSlot(name); with data: static 0 = slot.write(data); static 1 = slot.read()
    private static byte[] store(String name, int[] data) {
        XBin x = new XBin();
        int bytes = x.type(4, 0, 1);
        XBin.Cls app = x.cls(null);
        app.staticField(1);
        // Static 0 is an int for the write result and static 1 an array for the bytes read.
        app.staticField(64);
        XBin.Code main = app.method(x.layout(new int[]{48, 48, 64, 1, 64}), new int[0]);
        main.load(1, x.string(name)).op(new int[]{80, 2, 19, 2, 1});
        // Without data nothing is written, and static 0 keeps its initial value.
        if (data != null) main.load(3, x.array(bytes, 4, data)).op(new int[]{85, 3, 2, 3, 4, 65, app.id, 0, 4});
        main.op(new int[]{85, 1, 2, 5, 65, app.id, 1, 5, 10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        return x.build();
    }

    @Test
    public void aSavedValueIsReadBackAlsoAfterARestart() throws Exception {
        // The time in the name keeps each run's store apart from files left by earlier runs.
        String name = "save" + System.currentTimeMillis();
        // MicroEmulator's option to keep record stores in files, so the second start sees what the
        // first one wrote.
        String[] files = {"--rms", "file"};
        try {
            Phone first = Phone.start(store(name, DATA), null, files).waitEnd(5000);
            assertEquals(1, first.field(1, 0));
            assertArrayEquals(XBin.bytes(DATA), (byte[]) first.array(first.field(1, 1)));
            Phone second = Phone.start(store(name, null), null, files).waitEnd(5000);
            assertArrayEquals(XBin.bytes(DATA), (byte[]) second.array(second.field(1, 1)));
        } finally {
            File[] suites = Config.getConfigPath().listFiles();
            // Removes the store file from each suite directory under MicroEmulator's config path,
            // whether or not the asserts passed.
            for (int i = 0; suites != null && i < suites.length; i++) new File(suites[i], name + ".rs").delete();
        }
    }

    @Test
    public void aStoreNeverWrittenReadsNull() throws Exception {
        Phone phone = Phone.start(store("never" + System.currentTimeMillis(), null)).waitEnd(5000);
        // An array static holding 0 refers to no array, which is how a read of an empty store
        // shows here.
        assertEquals(0, phone.field(1, 1));
    }

    // Sends the text `sends` times and runs the loop; the result handler appends each code as a digit to static 0
    private static Phone sms(String text, String number, int sends) throws Exception {
        XBin x = new XBin();
        XBin.Cls app = x.cls(null);
        app.staticField(1);
        XBin.Code main = app.method(x.layout(new int[]{48, 48, 48, 48}), new int[0]);
        // The result handler: register 1 carries the result code.
        XBin.Code result = app.method(x.layout(new int[]{4, 1, 1}), new int[]{1});
        main.op(new int[]{86, 24, 1, 1, 85, 3, 1, 2, 85, 9, 2, app.id, 1}).load(3, x.string(text)).load(4, x.string(number));
        // Each send is method 1 of the object in register 1, with the text and the number.
        for (int i = 0; i < sends; i++) main.op(new int[]{85, 1, 1, 3, 4});
        main.op(new int[]{86, 10, 4, 10});
        // Loads static 0, multiplies it by 10 and adds the code, so codes 4 then 1 leave 41.
        result.op(new int[]{64, 2, app.id, 0}).konst(3, 10).op(new int[]{16, 2, 2, 3, 14, 2, 2, 1, 65, app.id, 0, 2, 10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        return Phone.start(x.build());
    }

    // Waits for the loop to run and the codes to reach `least`, then exits
    private static int codes(Phone phone, int least, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Keeps waiting until the loop runs, is not stopping and the value has reached `least`, or
        // the time is up; on timeout the current value is returned so the assert shows what
        // arrived.
        while (System.currentTimeMillis() < end && (phone.statik("GameEngine", "instance") == null
                || ((Boolean) phone.statik("GameEngine", "stopRequested")).booleanValue() || phone.field(1, 0) < least)) {
            Thread.sleep(20);
        }
        int codes = phone.field(1, 0);
        phone.exit();
        phone.waitEnd(5000);
        return codes;
    }

    @Test
    public void anSmsIsSentAndTheResultReachesTheHandler() throws Exception {
        String text = "sent " + System.currentTimeMillis();
        int before = Connection.messages.size();
        // A single successful send reports code 1 and adds the number and text to the stub's
        // message list.
        assertEquals(1, codes(sms(text, "+4915112345678", 1), 1, 5000));
        assertEquals(before + 1, Connection.messages.size());
        String[] message = (String[]) Connection.messages.lastElement();
        assertEquals("+4915112345678", message[0]);
        assertEquals(text, message[1]);
    }

    // A refused address fails (2); a second send during the first is busy (4); a centre that does not answer in 20 s aborts (3)
    @Test
    public void refusedBusyAndTimedOutSmsReportTheirCodes() throws Exception {
        int before = Connection.messages.size();
        // The refused address reports 2 and nothing reaches the centre.
        assertEquals(2, codes(sms("refused", "12ab", 1), 1, 5000));
        assertEquals(before, Connection.messages.size());
        try {
            Connection.delay = 1000;
            // With a 1 s delay the first send is still pending when the second one reports 4; the
            // first then reports 1, giving 41, and `least` 10 waits for both digits.
            assertEquals(41, codes(sms("busy", "5551234", 2), 10, 5000));
            assertEquals(before + 1, Connection.messages.size());
            Connection.delay = 60000;
            long start = System.currentTimeMillis();
            // The 60 s delay outlasts the runtime's wait, so code 3 arrives after more than 19 s;
            // codes is given 30 s to see it.
            assertEquals(3, codes(sms("slow", "5551234", 1), 1, 30000));
            assertTrue(System.currentTimeMillis() - start > 19000);
            assertEquals(before + 1, Connection.messages.size());
        } finally {
            Connection.delay = 0;
        }
    }

    @Test
    public void smsSegmentsAreCountedForGsmAndUcs2Texts() throws Exception {
        StringBuffer a = new StringBuffer();
        for (int i = 0; i < 305; i++) a.append('a');
        // Lengths sit at the limits: 160 characters with é, 160 with '{', which takes an escape in
        // the GSM alphabet, 305 plain characters, and 70 and 133 with a Cyrillic letter, which
        // forces UCS-2.
        String[] texts = {"\u00e9" + a.substring(0, 159), "{" + a.substring(0, 159), a.toString(),
                "\u0416" + a.substring(0, 69), "\u0416" + a.substring(0, 132)};
        int[] segments = {1, 2, 3, 1, 3};
        XBin x = new XBin();
        int chars = x.type(3, 0, 1);
        XBin.Cls app = x.cls(null);
        XBin.Code main = app.method(x.layout(new int[]{1, 64, 48}), new int[0]);
        for (int i = 0; i < texts.length; i++) {
            int[] values = new int[texts[i].length()];
            for (int c = 0; c < values.length; c++) values[c] = texts[i].charAt(c);
            // Each text goes into register 2 as a char array and is wrapped in a Text before its
            // segments are counted; staticField(1) returns the new static's index, so static i
            // holds the count for text i.
            main.load(2, x.array(chars, 3, values)).op(new int[]{80, 3, 8, 19, 2, 86, 24, 2, 3, 1, 65, app.id, app.staticField(1), 1});
        }
        main.op(new int[]{10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build()).waitEnd(5000);
        for (int i = 0; i < texts.length; i++) assertEquals(texts[i], segments[i], phone.field(1, i));
    }

    // MicroEmulator declines the request (0); a request that fails gives 2
    @Test
    public void openUrlAnswersThePlatformsResult() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = x.cls(null);
        app.staticField(1);
        app.staticField(1);
        app.method(x.layout(new int[]{48, 1, 48}), new int[0]).load(1, x.string("http://localhost/"))
                .op(new int[]{86, 9, 5, 1, 2, 65, app.id, 0, 2, 86, 9, 5, 3, 2, 65, app.id, 1, 2, 10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build()).waitEnd(5000);
        assertEquals(0, phone.field(1, 0));
        assertEquals(2, phone.field(1, 1));
    }

    // Volume 40 (op 84), static 0 = the volume (op 83); a looping x-wav on channel 0 (op 83's constants); runs the loop
    private static Phone sound() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = 4000;
        // The header is eleven ints followed by n one-byte samples.
        int[] header = {0x46464952, 36 + n, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 8000, 0x80001, 0x61746164, n};
        // Each int is written least significant byte first: i % 4 * 8 shifts by 0, 8, 16 and 24,
        // and write keeps the low 8 bits.
        for (int i = 0; i < header.length * 4; i++) out.write(header[i / 4] >> i % 4 * 8);
        // A sine around 128 with amplitude 100 keeps the samples between 28 and 228.
        for (int i = 0; i < n; i++) out.write(128 + (int) (100 * Math.sin(i * 0.35)));
        byte[] bytes = out.toByteArray();
        int[] wav = new int[bytes.length];
        for (int i = 0; i < wav.length; i++) wav[i] = bytes[i];
        XBin x = new XBin();
        XBin.Cls app = x.cls(null);
        app.staticField(1);
        app.method(x.layout(new int[]{64, 1, 1, 1, 1}), new int[0]).load(1, x.array(x.type(4, 0, 1), 4, wav))
                .konst(5, 40).op(new int[]{84, 23, 1, 5, 83, 5, 23, 1, 65, app.id, 0, 5})
                .op(new int[]{83, 2, 23, 0, 83, 3, 23, 6}).konst(4, 1)
                .op(new int[]{86, 23, 1, 3, 1, 2, 4, 86, 10, 4, 10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        return Phone.start(x.build());
    }

    private static Clip clip(Phone phone) throws Exception {
        // The player on channel 0 and its clip, or null once the channel has been emptied.
        Object player = ((Object[]) phone.statik("Audio", "players"))[0];
        return player == null ? null : (Clip) Phone.get(player, "clip");
    }

    @Test
    public void aSoundPlaysPastTheChecksAndExitStopsIt() throws Exception {
        Phone phone = sound();
        Clip clip;
        try {
            Thread.sleep(1300);
            // The clip is taken inside try so it can still be checked after exit has run.
            clip = clip(phone);
            assertTrue(clip.isRunning());
            assertEquals(1, ((Integer) phone.statik("Audio", "activeCount")).intValue());
            assertEquals(40, phone.field(1, 0));
        } finally {
            phone.exit();
            phone.waitEnd(5000);
        }
        // Exit must both close the clip and clear channel 0.
        assertFalse(clip.isOpen());
        assertNull(clip(phone));
    }

    @Test
    public void hidingPausesTheSoundsAndTheNextCheckClosesThem() throws Exception {
        Phone phone = sound();
        try {
            Thread.sleep(1000);
            Clip clip = clip(phone);
            phone.hide();
            // Pausing the MIDlet stops the clip at once.
            assertFalse(clip.isRunning());
            phone.show();
            Thread.sleep(1200);
            // After show, the runtime's next check removes the paused player rather than
            // restarting it, leaving no active sound.
            assertNull(clip(phone));
            assertEquals(0, ((Integer) phone.statik("Audio", "activeCount")).intValue());
        } finally {
            phone.exit();
            phone.waitEnd(5000);
        }
    }
}
