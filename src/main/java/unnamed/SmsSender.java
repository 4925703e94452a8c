package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Handle implements Runnable {
   public static SmsSender instance = null;
   public MessagePacket resultReporter;
   public PausableTimer timeout;
   /**
    * 0 means idle, 1 sending and 2 aborted; run resets it to 0 when finished.
    */
   private byte state;
   private Thread worker = null;
   private MessageConnection connection = null;
   private String messageText;
   private String destination;

   private SmsSender() {
      super((byte)24);
      this.resultReporter = new MessagePacket();
      this.timeout = new PausableTimer();
      this.timeout.callback.type = 8;
      this.state = 0;
      instance = this;
   }

   public static SmsSender getInstance() {
      if (instance == null) {
         instance = new SmsSender();
      }

      return instance;
   }

   // GSM 7-bit text fits 160 units (152 per part), extension characters take two;
   // anything else is sent as UCS-2 with 70 characters (66 per part).
   public static int countSmsSegments(Text text) {
      // Non-GSM text counts characters with text.length(), not units. 200 GSM units give 200 / 152
      // = 1 with a remainder, so 2 segments, while 160 units or fewer stay at 1.
      int units = 0;
      char[] chars = text.toChars();
      boolean gsm = true;

      for(int index = 0; index < chars.length; ++index) {
         char c;
         if ((c = chars[index]) >= ' ' && c <= 'Z' || c >= 'a' && c <= 'z' || "\u00a3\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9\u00a4\u00a1\u00c4\u00d6\u00d1\u00dc\u00a7\u00bf\u00e4\u00f6\u00f1\u00fc\u00e0".indexOf(c) >= 0) {
            ++units;
         } else {
            // Any character in neither set switches the whole text to UCS-2 counting.
            if ("^{}\\[~]|\u20ac".indexOf(c) < 0) {
               gsm = false;
               break;
            }

            units += 2;
         }
      }

      int segments = 1;
      if (!gsm) {
         int length;
         if ((length = text.length()) > 70) {
            segments = length / 66;
            if (length % 66 > 0) {
               ++segments;
            }
         }
      } else if (units > 160) {
         segments = units / 152;
         if (units % 152 > 0) {
            ++segments;
         }
      }

      return segments;
   }

   public final MessagePacket getResultReporter() {
      return this.resultReporter;
   }

   public final void send(Text message, Text number) {
      // A send already in progress is refused with code 4, and nothing is queued.
      if (this.state != 0) {
         this.resultReporter.sendCode((byte)4);
      } else {
         this.messageText = message.getValue();
         this.destination = number.getValue();
         this.state = 1;
         this.worker = new Thread(instance);
         this.worker.start();
      }
   }

   public final void run() {
      String address = "sms://" + this.destination;

      int result;
      TextMessage message;
      try {
         this.connection = (MessageConnection)Connector.open(address);
         // The timer is armed before the payload is sent and cancelled after the send ends,
         // whether it succeeded or failed.
         this.timeout.schedule(20000, false);
         (message = (TextMessage)this.connection.newMessage("text")).setPayloadText(this.messageText);
         this.connection.send(message);
         result = 1;
      } catch (Exception error) {
         // Because abort sets state 2 before closing, the failure it causes reports 3 rather than
         // 2.
         if (this.state == 2) {
            result = 3;
         } else {
            result = 2;
         }
      }

      // State returns to 0 before the code is posted, so the receiver of the result can start
      // another send.
      this.closeConnection();
      this.timeout.cancel();
      this.worker = null;
      this.state = 0;
      this.resultReporter.sendCode((byte)result);
   }

   public final void abort(Buffer packet) {
      this.state = 2;
      this.timeout.queue.enqueue(packet);
      this.closeConnection();
   }

   /**
    * Synchronized because run and abort may close from different threads; the null check and reset
    * make repeat calls do nothing.
    */
   private synchronized void closeConnection() {
      if (this.connection == null) {
         return;
      }

      try {
         this.connection.close();
      } catch (IOException ignored) {
      }

      this.connection = null;
   }

   public final void dispose() {
      if (this.timeout != null) {
         this.timeout.destroy();
         this.timeout = null;
      }

      this.resultReporter = null;
      this.messageText = null;
      this.destination = null;
      this.closeConnection();
      this.worker = null;
      instance = null;
   }
}
