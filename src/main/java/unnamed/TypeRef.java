package unnamed;

// A type of the program: kind of the element (1-5 primitive, 16 object, 48 handle),
// its class or handle kind, and the array depth
public final class TypeRef {
    public byte kind;
    public byte elementType;
    public byte dims;
}
