/*
 * Groups an array of register values, a matching array of kind bytes, an ip index and a method
 * record; clear nulls the three references but leaves ip.
 */
package unnamed;

public final class Cell
{
    public int[] registers;
    public byte[] kinds;
    public int ip;
    public HandleRecord method;

    public final void clear()
    {
        registers = null;
        kinds = null;
        method = null;
    }
}
