package unnamed;

public final class DataHolder {

    byte byteA;
    short shortA;
    public byte byteB;
    short shortB;
    byte[] byteArrayA;
    public short shortC;
    public byte[] byteArrayB;
    public byte[] byteArrayC;
    public short shortD;
    public byte[] byteArrayD;
    public byte[] byteArrayE;
    public int[] intArray;
    short shortE;
    HandleRecord[] frameArrayA;
    short shortF;
    public HandleRecord[] frameArrayB;

}
