package unnamed;

// Base of the drawable handles (Sprite, Animation): native class 6
public class Token extends Handle {
    public Token(byte kind) {
        super(kind);
    }
}
