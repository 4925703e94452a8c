/*
 * Sends a single result code to the engine, wrapped as a posted reply.
 */
package unnamed;

public final class MessagePacket extends Buffer {
   public MessagePacket() {
      super((byte)25, new byte[]{4}, (byte)10);
      super.type = 9;
   }

   public final void sendCode(byte code) {
      GameEngine.post(this.createReply(new int[]{code}));
   }
}
