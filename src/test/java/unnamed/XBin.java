/*
 * Assembles a program in memory and serializes it with build into two records: slot 0 holds every
 * method's code laid end to end, and slot 1 holds a boot stream of layouts, types, classes,
 * constant pool and entry point, followed by the init code. Tests first call layout, type, cls,
 * string and array, which return the ids and pool offsets later op bytes refer to. They then fill
 * Code buffers through Cls.method or Cls.virtual and name the entry with main. build comes last,
 * because it reads every buffer and needs main to have set mainClass.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

// Test helper: assembles a program into x.bin records (layout in the README).
// Class methods go to code block 0, the init block is block 1.
final class XBin {
    /**
     * Each entry is one layout's kind bytes; its 1-based position is the id layout returns.
     */
    private final Vector layouts = new Vector();
    /**
     * Three bytes per type (kind, element type, dims); typeCount feeds the u16 count build writes.
     */
    private final ByteArrayOutputStream types = new ByteArrayOutputStream();
    private int typeCount;
    private final Vector classes = new Vector();
    /**
     * string and array return entry offsets into this pool.
     */
    private final ByteArrayOutputStream pool = new ByteArrayOutputStream();
    final Code init = new Code();
    private int initLayout;
    private Cls mainClass;
    private int mainMethod;
    private int[] mainArgs = new int[0];

    /**
     * One method's bytes plus what build writes in its class-table entry; offset is set only when
     * build places it in block 0.
     */
    static final class Code {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int layout;
        int selector;
        byte[] argRegisters;
        int offset;

        Code op(int[] bytes) {
            for (int i = 0; i < bytes.length; i++) out.write(bytes[i]);
            return this;
        }

        /**
         * Big-endian; ByteArrayOutputStream.write keeps the low 8 bits, so 0x1234 writes 12 then
         * 34.
         */
        Code u16(int value) {
            out.write(value >> 8);
            out.write(value);
            return this;
        }

        Code i32(int value) {
            u16(value >> 16);
            return u16(value);
        }

        int here() {
            return out.size();
        }

        // Jump op (42, 44, 45) to a method offset; returns where its target is written
        int jump(int op, int target, int reg) {
            out.write(op);
            int at = here();
            u16(target);
            // Op 42 carries only the target; 44 and 45 add a register byte.
            if (op != 42) out.write(reg);
            return at;
        }

        /**
         * Writes the current method-relative position into the two bytes at `at`, so the jump
         * lands on the next op emitted; the stream can't be edited in place, hence copy, reset and
         * rewrite.
         */
        void land(int at) {
            byte[] bytes = out.toByteArray();
            bytes[at] = (byte) (here() >> 8);
            bytes[at + 1] = (byte) here();
            out.reset();
            out.write(bytes, 0, bytes.length);
        }

        // Loads an int register
        Code konst(int reg, int value) {
            return op(new int[]{102, reg}).i32(value);
        }

        Code load(int reg, int poolOffset) {
            return op(new int[]{103, 0}).u16(poolOffset).op(new int[]{reg});
        }
    }

    static final class Cls {
        int id;
        Cls parent;
        final ByteArrayOutputStream statics = new ByteArrayOutputStream();
        final ByteArrayOutputStream fields = new ByteArrayOutputStream();
        final Vector staticMethods = new Vector();
        final Vector virtuals = new Vector();

        /**
         * Two bytes per field plus all ancestors' fields, so a child's fields follow its parent's.
         */
        int fieldCount() {
            return fields.size() / 2 + (parent == null ? 0 : parent.fieldCount());
        }

        int staticField(int type) {
            statics.write(type);
            statics.write(0);
            return statics.size() / 2 - 1;
        }

        // Index of the new instance field in the object (slot 0 holds the class id)
        int field(int type) {
            fields.write(type);
            fields.write(0);
            // Counting after the write puts the first field past slot 0; with a 2-field parent,
            // the child's first field is 3.
            return fieldCount();
        }

        Code method(int layout, int[] argRegisters) {
            Code code = new Code();
            code.layout = layout;
            code.argRegisters = bytes(argRegisters);
            // Static selectors follow creation order, matching the index m that build writes.
            code.selector = staticMethods.size();
            staticMethods.addElement(code);
            return code;
        }

        Code virtual(int selector, int layout, int[] argRegisters) {
            Code code = new Code();
            code.layout = layout;
            code.argRegisters = bytes(argRegisters);
            code.selector = selector;
            virtuals.addElement(code);
            return code;
        }
    }

    static byte[] bytes(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    // Register kinds of registers 1..n (register 0 is always 16)
    int layout(int[] kinds) {
        layouts.addElement(bytes(kinds));
        return layouts.size();
    }

    int type(int kind, int elementType, int dims) {
        types.write(kind);
        types.write(elementType);
        types.write(dims);
        return ++typeCount;
    }

    Cls cls(Cls parent) {
        Cls cls = new Cls();
        cls.parent = parent;
        classes.addElement(cls);
        // Ids start at 1, so build can write 0 for a class without a parent.
        cls.id = classes.size();
        return cls;
    }

    int string(String value) {
        int at = pool.size();
        byte[] bytes = value.getBytes();
        // Entry: 48, u16 byte length of getBytes (platform charset), then the bytes.
        pool.write(48);
        pool.write(bytes.length >> 8);
        pool.write(bytes.length);
        pool.write(bytes, 0, bytes.length);
        return at;
    }

    // A constant array of a 1-D primitive type, or of strings (values are pool offsets)
    int array(int type, int kind, int[] values) {
        int at = pool.size();
        pool.write(64);
        pool.write(type);
        pool.write(values.length >> 8);
        pool.write(values.length);
        for (int i = 0; i < values.length; i++) {
            int v = values[i];
            // Kind 1 takes 4 bytes, kinds 3, 5 and 48 take 2, any other kind 1, all big-endian;
            // kind 5 value 300 writes 01 2C.
            if (kind == 1) {
                pool.write(v >> 24);
                pool.write(v >> 16);
            }
            if (kind == 1 || kind == 3 || kind == 5 || kind == 48) pool.write(v >> 8);
            pool.write(v);
        }
        return at;
    }

    void main(Cls cls, int method, int layout, int[] argRegs) {
        mainClass = cls;
        mainMethod = method;
        initLayout = layout;
        mainArgs = argRegs;
    }

    byte[] build() {
        Code block = new Code();
        // Placing first sets each Code.offset that the class tables below write.
        for (int c = 0; c < classes.size(); c++) {
            Cls cls = (Cls) classes.elementAt(c);
            for (int m = 0; m < cls.staticMethods.size(); m++) place(block, (Code) cls.staticMethods.elementAt(m));
            for (int m = 0; m < cls.virtuals.size(); m++) place(block, (Code) cls.virtuals.elementAt(m));
        }
        Code boot = new Code();
        boot.op(new int[]{1, 0, 0}).u16(layouts.size());
        for (int i = 0; i < layouts.size(); i++) {
            byte[] kinds = (byte[]) layouts.elementAt(i);
            boot.op(new int[]{kinds.length});
            for (int k = 0; k < kinds.length; k++) boot.op(new int[]{kinds[k], 1});
        }
        boot.op(new int[]{8, 0, 0}).u16(typeCount).op(bytesToInts(types.toByteArray()));
        // Class, static, method and field counts are single bytes and wrap past 255.
        boot.op(new int[]{5, 0, 0, classes.size()});
        for (int c = 0; c < classes.size(); c++) {
            Cls cls = (Cls) classes.elementAt(c);
            boot.op(new int[]{0, 0, 0, cls.id, cls.parent == null ? 0 : cls.parent.id, 0});
            boot.op(new int[]{cls.statics.size() / 2}).op(bytesToInts(cls.statics.toByteArray()));
            boot.op(new int[]{cls.staticMethods.size()});
            for (int m = 0; m < cls.staticMethods.size(); m++) {
                Code code = (Code) cls.staticMethods.elementAt(m);
                // Offsets and layout ids are u16, so block 0 must stay within 65535 bytes.
                boot.op(new int[]{m}).u16(code.offset).u16(code.layout).op(new int[]{code.argRegisters.length}).op(bytesToInts(code.argRegisters));
            }
            boot.op(new int[]{cls.fields.size() / 2}).op(bytesToInts(cls.fields.toByteArray()));
            boot.op(new int[]{cls.virtuals.size()});
            for (int m = 0; m < cls.virtuals.size(); m++) {
                Code code = (Code) cls.virtuals.elementAt(m);
                boot.op(new int[]{code.selector}).u16(code.offset).u16(code.layout).op(new int[]{code.argRegisters.length}).op(bytesToInts(code.argRegisters));
            }
        }
        boot.op(new int[]{100}).u16(pool.size()).op(bytesToInts(pool.toByteArray()));
        // The entry header (init layout, main class id, static selector) comes directly before the
        // init code; after 91 come the main arguments, with no count.
        boot.op(new int[]{90, 0, 0}).u16(initLayout).op(new int[]{mainClass.id, mainMethod});
        boot.op(bytesToInts(init.out.toByteArray()));
        boot.op(new int[]{91}).op(mainArgs);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record(out, 0, block.out.toByteArray());
        record(out, 1, boot.out.toByteArray());
        return out.toByteArray();
    }

    private static void place(Code block, Code method) {
        // The offset is the block size before this method's bytes are appended.
        method.offset = block.here();
        block.op(bytesToInts(method.out.toByteArray()));
    }

    private static int[] bytesToInts(byte[] bytes) {
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) values[i] = bytes[i] & 255;
        return values;
    }

    private static void record(ByteArrayOutputStream out, int slot, byte[] code) {
        // Record: 101, slot, u16 length, then the body; slot 0 is written before slot 1.
        out.write(101);
        out.write(slot);
        out.write(code.length >> 8);
        out.write(code.length);
        out.write(code, 0, code.length);
    }
}
