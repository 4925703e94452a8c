/*
 * Type-3 Buffer bound to a PausableTimer; createReply copies its state into a new packet and
 * queues it.
 */
package unnamed;

public final class ReplyPacket extends Buffer {
   PausableTimer owner;

   protected ReplyPacket(PausableTimer owner) {
      super((byte)16, new byte[]{48}, (byte)10);
      super.type = 3;
      this.owner = owner;
   }

   protected final Buffer createReply(int[] args) {
      ReplyPacket reply = new ReplyPacket(this.owner);
      this.copyState(reply, args);
      super.pos = 0;
      reply.owner = this.owner;
      // Enqueued on the owner's shared queue before being returned.
      this.owner.queue.enqueue(reply);
      return reply;
   }
}
