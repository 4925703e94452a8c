/*
 * Plain record of a loaded class description: ids, instance and static field counts with their
 * type bytes, static values, and virtual and static method tables. Every field is set from
 * outside.
 */
package unnamed;

public final class DataHolder {

    byte classId;
    short codeBlock;
    public byte superId;
    short shortB;
    byte[] byteArrayA;
    public short fieldCount;
    public byte[] fieldTypes;
    public byte[] byteArrayC;
    public short staticFieldCount;
    public byte[] staticFieldTypes;
    public byte[] byteArrayE;
    public int[] staticValues;
    short virtualMethodCount;
    HandleRecord[] virtualMethods;
    short staticMethodCount;
    public HandleRecord[] staticMethods;

}
