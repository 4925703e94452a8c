/*
 * Runs a register-based bytecode. run fetches one opcode byte at a time from the current block in
 * codes, decodes its operand bytes, and leaves ip on the last byte it consumed; each opcode either
 * computes into the current register array or changes frames. Loader opcodes build the register
 * layouts, class tables, type table and constant pool that the call, cast and array opcodes later
 * consult, and opcode 90 sets up a frame for the loader code itself. Calls go through findMethod
 * and enter, which saves the caller in a reusable Cell; opcodes 9 and 10 pop that Cell, and
 * callFrame runs queued handlers through nested run calls. Values are plain ints: primitives
 * directly, references as handles into HandleTable's three tables, with the register's kind byte
 * (16, 48 or 64) choosing the table.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * All interpreter state lives in fields of one instance. The native-object opcodes (80, 81, 83,
 * 84, 85) and opcode 78 reach the same registers, code and heap through the static
 * Interpreter.state rather than through this, and the constructor points Interpreter.state at this
 * instance.
 */
public final class BytecodeVm {
    /**
     * Class descriptors indexed by class id. Opcode 5 replaces the table and stores each class at
     * classId & 255. Entry 0 is a placeholder whose classId is 0, and that id ends every
     * superclass walk in findMethod, isSubtype and opcode 66.
     */
    public DataHolder[] classes;
    /**
     * Second class table, built by opcode 6 in the same format as classes except that its entries
     * carry no superclass byte.
     */
    private DataHolder[] sideClasses;
    /**
     * Type descriptors indexed by type id. Each TypeRef holds an element kind, an element class or
     * handle type, and a dimension count. The element kinds used here are 1 int, 2 boolean, 3
     * char, 4 byte, 5 short, 16 class instance and 48 handle. An array's heap cell records its
     * type id, and the array opcodes look that id up in this table.
     */
    public TypeRef[] typeInfos;
    /**
     * Register kind layouts built by opcode 1. layouts[n] holds one kind byte per register of a
     * method. Every HandleRecord whose codeRef is n is given this same array, not a copy.
     */
    private byte[][] layouts;
    /**
     * Bytes of the block being executed; it is always codes[codeId]. enter, the return opcodes and
     * opcode 43 reload it whenever codeId changes.
     */
    public byte[] code;
    /**
     * Method record of the running frame. Its offset is the base for the relative jumps 42, 44 and
     * 45, and its classId tells opcode 3 where a super call starts its search. enter saves it in
     * the caller's Cell.
     */
    private HandleRecord method;
    /**
     * Kind byte for each register of the current frame, taken from the method's layout. Opcodes
     * use it to pick the heap table for a reference (16 intArrays, 48 refs, 64 objects), to choose
     * the narrowing in opcode 39, and to decide how many bytes an immediate in opcode 102 takes.
     */
    public byte[] kinds;
    /**
     * Register file of the current frame, one int per layout entry. On virtual calls and
     * constructor calls, register 0 holds the receiver handle.
     */
    public int[] registers;
    /**
     * Saved caller frames. The slots are preallocated Cells that are reused across calls and
     * cleared when popped; enter grows the array by 32 slots when all are in use.
     */
    public Cell[] frames;
    /**
     * Number of saved frames. frames[frameCount - 1] is the frame resumed on return. Opcode 10
     * ends run when popping drives this count below zero.
     */
    public int frameCount;
    /**
     * All loaded code blocks, indexed by block id. HandleRecord.codeBlock and DataHolder.codeBlock
     * are indexes into this array.
     */
    public byte[][] codes;
    /**
     * Block that holds the loader program. Opcode 90 records it as the entry method's block, and
     * opcode 91 sets that entry of codes to null.
     */
    public int codeIndex;
    /**
     * Handle heap with three cell tables. The constructor creates it with sizes 64, 64 and 64 and
     * registers this VM as its owner.
     */
    public HandleTable heap;
    /**
     * Instance storage indexed by handle. Opcode 61 writes the class id into slot 0 of each int
     * array, and opcodes 62 and 63 read and write field slots by a byte index.
     */
    public int[][] intArrays;
    /**
     * Array storage indexed by handle. One-dimensional primitive arrays are stored as typed Java
     * arrays; arrays with more than one dimension or with reference elements are int arrays of
     * handles.
     */
    public Object[] objects;
    /**
     * Native objects indexed by handle. Several opcodes mask the handle with 65535 before indexing
     * this array, while others index it directly.
     */
    public Object[] refs;
    /**
     * Set to false by run on entry. callFrame sets it to false before each nested run and back to
     * true after the run returns.
     */
    public boolean running = true;
    /**
     * Constant section copied out of the code by opcode 100. Opcode 103 and readConstants decode
     * strings and arrays from it by byte offset.
     */
    private byte[] constantPool;
    /**
     * Class and static method indexes read from the opcode 90 header. This file stores them and
     * does not read them.
     */
    public int mainClass;
    public int mainMethod;
    /**
     * Scratch operand fields shared by all opcodes. Their values matter only within the
     * instruction that sets them.
     */
    private int opcode;
    private int operand;
    private int dstReg;
    private int srcReg;
    private int regA;
    private int regB;
    private int regC;
    /**
     * Id of the running block, kept in step with code.
     */
    public int codeId;
    /**
     * Index of the last byte consumed. Every read pre-increments ip, so the next opcode sits at ip
     * + 1, and every jump sets ip one below its target.
     */
    public int ip;

    /**
     * Builds an empty VM. Every table is created here, but the tables are filled only when the
     * loader opcodes run.
     */
    public BytecodeVm() {
        heap = new HandleTable(64, 64, 64);
        heap.owner = this;
        // These three fields take the heap's arrays as they are at this point. From then on the
        // opcodes index these fields directly instead of going through heap.
        intArrays = heap.intArrays;
        objects = heap.objects;
        refs = heap.handles;
        typeInfos = new TypeRef[128];
        classes = new DataHolder[128];
        sideClasses = new DataHolder[128];
        frames = new Cell[64];
        // Fills all 64 frame slots up front, so enter can reuse an existing Cell on each call
        // without allocating one.
        for (int i = 63; i >= 0; i--) {
            frames[i] = new Cell();
        }
        // Publishes this instance to Interpreter's static code, which the native-object opcodes
        // and opcode 78 go through. Constructing another VM replaces it.
        Interpreter.state = this;
    }

    // Interprets bytecode from the given block and offset until the outermost frame returns.
    public final boolean run(int id, int start) {
        // start must be the index just before the first opcode, because each fetch pre-increments
        // ip. run returns only from opcodes 9, 10 and 91, and always returns true; any other exit
        // is an exception.
        codeId = id;
        ip = start;
        running = false;
        code = codes[codeId];
        while (true) {
            // The opcode is a signed byte. Bytes above 127 come out negative and reach the default
            // case, which crashes.
            opcode = code[++ip];
            switch (opcode) {
                // Loads the register layout table. One 16-bit word is skipped, a 16-bit count
                // follows, and then each label has a length byte and run-length pairs of (kind,
                // repeat).
                case 1: {
                    ip += 2;
                    ip += 2;
                    int count = readShort(ip);
                    // Label 0 gets an empty layout, so real labels start at 1.
                    layouts = new byte[count + 1][];
                    layouts[0] = new byte[0];
                    for (int label = 1; label <= count; label++) {
                        // The length is an unsigned byte, so a layout describes at most 255
                        // registers after the receiver slot.
                        int len = code[++ip] & 255;
                        layouts[label] = new byte[len + 1];
                        // Slot 0 of every layout is kind 16. That is the receiver slot, which the
                        // call opcodes fill with the object handle; the runs then fill positions 1
                        // to len.
                        layouts[label][0] = 16;
                        int step;
                        // Each pair writes its value to positions pos+1 through pos+step. For
                        // example, len 3 with pairs (1,2),(4,1) gives [16,1,1,4]. Runs whose steps
                        // add up to more than len write past the end of the array and throw.
                        for (int pos = 0; pos < len; pos += step) {
                            byte value = code[++ip];
                            step = code[++ip] & 255;
                            for (int fill = pos + step; fill > pos; fill--) {
                                layouts[label][fill] = value;
                            }
                        }
                    }
                    break;
                }
                // Virtual call. The operands are the method selector, the receiver register, and
                // then one caller register for each entry of the resolved method's argRegisters.
                case 2: {
                    byte typeId = code[++ip];
                    int slot = code[++ip] & 255;
                    HandleRecord record;
                    int[] args;
                    (args = new int[(record = findMethod(heap.arrayCells[registers[slot]].kind, typeId)).layout.length])[0] = registers[slot];
                    for (int n = 0; n < record.argRegisters.length; n++) {
                        int src = code[++ip] & 255;
                        // argRegisters maps the n-th operand to a callee register. The caller can
                        // therefore pass arguments from any registers, and the callee receives
                        // them wherever its layout expects them.
                        args[record.argRegisters[n]] = registers[src];
                    }
                    // enter saves ip on the last operand byte. If the callee returns through
                    // opcode 9, one more byte is read right after this instruction to name the
                    // destination register. A callee returning through opcode 10 reads no such
                    // byte.
                    enter(args, record);
                    break;
                }
                // Super call. The operand layout is the same as opcode 2, but the search starts at
                // the superclass of the class that owns the running method, so a matching method
                // in the receiver's own class is skipped.
                case 3: {
                    byte typeId = code[++ip];
                    int slot = code[++ip] & 255;
                    HandleRecord record;
                    int[] args;
                    (args = new int[(record = findMethod(classes[method.classId & 255].superId, typeId)).layout.length])[0] = registers[slot];
                    for (int n = 0; n < record.argRegisters.length; n++) {
                        int src = code[++ip] & 255;
                        args[record.argRegisters[n]] = registers[src];
                    }
                    enter(args, record);
                    break;
                }
                // Static call. The operands are a class index, a static method slot, and one
                // caller register for each argRegisters entry. Register 0 receives no receiver; it
                // is set only if an argRegisters entry names it.
                case 4: {
                    int slot = code[++ip] & 255;
                    int index = code[++ip] & 255;
                    HandleRecord record;
                    // staticMethods is indexed by the slot byte. An empty slot holds null, and
                    // reading .layout from it throws NullPointerException.
                    int[] args = new int[(record = classes[slot].staticMethods[index]).layout.length];
                    for (int n = 0; n < record.argRegisters.length; n++) {
                        int src = code[++ip] & 255;
                        args[record.argRegisters[n]] = registers[src];
                    }
                    enter(args, record);
                    break;
                }
                // Loads a class table: opcode 5 fills classes and opcode 6 fills sideClasses.
                // After a two-byte skip and a count byte, each entry gives its block, two skipped
                // bytes, its id, an optional super id, a byte list, its static fields, static
                // methods, instance fields and virtual methods. Afterwards, instance field lists
                // are merged down the inheritance chain.
                case 5:
                case 6: {
                    ip += 2;
                    int count;
                    // visited marks classes whose field list already includes the inherited
                    // fields. Index 0 stands for the root placeholder.
                    boolean[] visited = new boolean[(count = code[++ip] & 255) + 1];
                    DataHolder[] sides = null;
                    if (opcode == 5) {
                        // Assigning new arrays here discards the table loaded by any earlier
                        // opcode 5.
                        classes = new DataHolder[count + 1];
                        classes[0] = new DataHolder();
                        classes[0].classId = 0;
                        // Only opcode 5 treats the placeholder as already merged. Its classes
                        // whose superId is 0 can therefore merge in the first round.
                        visited[0] = true;
                        sides = classes;
                    }
                    if (opcode == 6) {
                        sideClasses = new DataHolder[count + 1];
                        sideClasses[0] = new DataHolder();
                        sideClasses[0].classId = 0;
                        sides = sideClasses;
                    }
                    for (int s = 1; s <= count; s++) {
                        DataHolder side;
                        (side = new DataHolder()).codeBlock = (short) (code[++ip] & 255);
                        // Two bytes between the block byte and the class id are skipped unread.
                        ip += 2;
                        side.classId = code[++ip];
                        // Only opcode 5 entries carry a superclass id byte.
                        if (opcode == 5) {
                            side.superId = code[++ip];
                        }
                        // A count byte followed by that many raw bytes, stored as they are in
                        // byteArrayA.
                        side.shortB = (short) (code[++ip] & 255);
                        side.byteArrayA = new byte[side.shortB];
                        for (int p = 0; p < side.shortB; p++) {
                            side.byteArrayA[p] = code[++ip];
                        }
                        // Static fields come as pairs of a type byte and a second byte. Their
                        // values start at 0, and opcodes 64 and 65 read and write them by index.
                        side.staticFieldCount = (short) (code[++ip] & 255);
                        side.staticFieldTypes = new byte[side.staticFieldCount];
                        side.byteArrayE = new byte[side.staticFieldCount];
                        side.staticValues = new int[side.staticFieldCount];
                        for (int p = 0; p < side.staticFieldCount; p++) {
                            side.staticFieldTypes[p] = code[++ip];
                            side.byteArrayE[p] = code[++ip];
                        }
                        side.staticMethodCount = (short) (code[++ip] & 255);
                        // Each static method is stored at its declared slot, not in load order, so
                        // unused slots stay null. The array has one slot more than the method
                        // count.
                        side.staticMethods = new HandleRecord[side.staticMethodCount + 1];
                        for (int p = 0; p < side.staticMethodCount; p++) {
                            HandleRecord rec;
                            (rec = new HandleRecord()).codeBlock = side.codeBlock;
                            rec.classId = side.classId;
                            int slotIdx = code[++ip] & 255;
                            // The method's offset and its layout label are big-endian 16-bit
                            // values. Each readShort(ip += 2) moves ip past both bytes and reads
                            // them.
                            rec.offset = readShort(ip += 2);
                            int codeRef = readShort(ip += 2);
                            // Methods with the same codeRef get the same layout array.
                            rec.layout = layouts[codeRef];
                            int argCount = code[++ip] & 255;
                            rec.argRegisters = new byte[argCount];
                            for (int fi = 0; fi < argCount; fi++) {
                                rec.argRegisters[fi] = (byte) code[++ip];
                            }
                            side.staticMethods[slotIdx] = rec;
                        }
                        // These are this class's own fields only. The merge loop below prepends
                        // the inherited ones.
                        side.fieldCount = (short) (code[++ip] & 255);
                        side.fieldTypes = new byte[side.fieldCount];
                        side.byteArrayC = new byte[side.fieldCount];
                        for (int p = 0; p < side.fieldCount; p++) {
                            side.fieldTypes[p] = code[++ip];
                            side.byteArrayC[p] = code[++ip];
                        }
                        side.virtualMethodCount = (short) (code[++ip] & 255);
                        side.virtualMethods = new HandleRecord[side.virtualMethodCount];
                        for (int p = 0; p < side.virtualMethodCount; p++) {
                            HandleRecord rec;
                            (rec = new HandleRecord()).codeBlock = side.codeBlock;
                            rec.classId = side.classId;
                            // Virtual methods are kept in load order and are looked up by this
                            // selector byte in findMethod.
                            rec.selector = code[++ip];
                            rec.offset = readShort(ip += 2);
                            int codeRef = readShort(ip += 2);
                            rec.layout = layouts[codeRef];
                            int argCount = code[++ip] & 255;
                            rec.argRegisters = new byte[argCount];
                            for (int fi = 0; fi < argCount; fi++) {
                                rec.argRegisters[fi] = (byte) code[++ip];
                            }
                            side.virtualMethods[p] = rec;
                        }
                        // Entries are stored by class id, not by load position. An id above count
                        // throws ArrayIndexOutOfBoundsException, and an id of 0 replaces the
                        // placeholder.
                        sides[side.classId & 255] = side;
                    }
                    // Merge pass. Each round merges one class whose parent is already merged, then
                    // rescans from the start, and the loop stops when a full scan merges nothing.
                    // Parents therefore merge before their children, and a class whose parent
                    // never merges keeps only its own fields.
                    int changed;
                    do {
                        changed = 1;
                        for (int j = 1; j <= count; j++) {
                            if (!visited[j]) {
                                DataHolder child = sides[j];
                                if (visited[child.superId & 255]) {
                                    DataHolder parent = sides[child.superId & 255];
                                    int total;
                                    // Parent fields come first, so an inherited field keeps the
                                    // same index in every subclass. For example, a parent with 2
                                    // fields and a child with 1 gives the child 3 fields, with its
                                    // own field at index 2.
                                    byte[] mergedB = new byte[total = child.fieldCount + parent.fieldCount];
                                    byte[] mergedC = new byte[total];
                                    for (int x = parent.fieldCount - 1; x >= 0; x--) {
                                        mergedB[x] = parent.fieldTypes[x];
                                        mergedC[x] = parent.byteArrayC[x];
                                    }
                                    for (int x = total - 1; x >= parent.fieldCount; x--) {
                                        mergedB[x] = child.fieldTypes[x - parent.fieldCount];
                                        mergedC[x] = child.byteArrayC[x - parent.fieldCount];
                                    }
                                    child.fieldTypes = mergedB;
                                    child.byteArrayC = mergedC;
                                    child.fieldCount = (short) total;
                                    visited[j] = true;
                                    // changed is 0 when a class merged in this round, and that
                                    // repeats the do-while.
                                    changed = 0;
                                    break;
                                }
                            }
                        }
                    } while (changed == 0);
                    break;
                }
                // Loads the type table. One 16-bit word is skipped, then a 16-bit count follows,
                // then a kind byte, an element type byte and a dimension byte for each type. Entry
                // 0 is a fixed placeholder.
                case 8: {
                    ip += 2;
                    ip += 2;
                    int count = readShort(ip);
                    typeInfos = new TypeRef[count + 1];
                    typeInfos[0] = new TypeRef();
                    typeInfos[0].kind = 8;
                    typeInfos[0].elementType = 0;
                    for (int i = 1; i <= count; i++) {
                        TypeRef typeRef;
                        (typeRef = new TypeRef()).kind = code[++ip];
                        typeRef.elementType = code[++ip];
                        typeRef.dims = code[++ip];
                        typeInfos[i] = typeRef;
                    }
                    break;
                }
                // Return with a value. The operand names the callee register that holds the
                // result.
                case 9: {
                    int reg = code[++ip] & 255;
                    frameCount--;
                    // The caller's block is reloaded before ip is checked, so even a return that
                    // ends a nested run leaves code pointing at the saved frame's block.
                    codeId = frames[frameCount].method.codeBlock;
                    code = codes[codeId];
                    ip = frames[frameCount].ip;
                    // A negative saved ip marks a frame pushed while callFrame ran a handler.
                    // Returning here ends that nested run and leaves registers and method as they
                    // were; callFrame pops its own frame after the last handler.
                    if (ip < 0) {
                        return true;
                    }
                    // The byte right after the caller's call operands names the caller register
                    // that receives the result.
                    int dst = code[++ip] & 255;
                    // The result is written into the caller's register array before that array
                    // becomes current again.
                    frames[frameCount].registers[dst] = registers[reg];
                    registers = frames[frameCount].registers;
                    kinds = frames[frameCount].kinds;
                    method = frames[frameCount].method;
                    // The popped Cell is cleared so the next enter can reuse it.
                    frames[frameCount].clear();
                    break;
                }
                // Return without a value. When popping drives frameCount below zero, the outermost
                // code has returned with no caller; when the saved ip is negative, a callFrame
                // handler has finished. Both cases end run.
                case 10:
                    frameCount--;
                    if (frameCount < 0) {
                        return true;
                    }
                    ip = frames[frameCount].ip;
                    if (ip < 0) {
                        return true;
                    }
                    codeId = frames[frameCount].method.codeBlock;
                    code = codes[codeId];
                    registers = frames[frameCount].registers;
                    kinds = frames[frameCount].kinds;
                    method = frames[frameCount].method;
                    frames[frameCount].clear();
                    break;
                // Three-register arithmetic computes A = B op C with Java int semantics. Overflow
                // wraps, and division or remainder by zero throws ArithmeticException.
                case 14:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    registers[regA] = registers[regB] + registers[regC];
                    break;
                case 15:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    registers[regA] = registers[regB] - registers[regC];
                    break;
                case 16:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    registers[regA] = registers[regB] * registers[regC];
                    break;
                // Remainder keeps the sign of the dividend: -7 % 3 gives -1.
                case 17:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    registers[regA] = registers[regB] % registers[regC];
                    break;
                // Division truncates toward zero: -7 / 2 gives -3.
                case 18:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    registers[regA] = registers[regB] / registers[regC];
                    break;
                // Increment and decrement work in place on a single register operand.
                case 19:
                    regA = code[++ip] & 255;
                    registers[regA]++;
                    break;
                case 20:
                    regA = code[++ip] & 255;
                    registers[regA]--;
                    break;
                // Bitwise AND, OR and XOR on all 32 bits; opcode 24 is the one-operand bitwise
                // NOT.
                case 21:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    registers[regA] = registers[regB] & registers[regC];
                    break;
                case 22:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    registers[regA] = registers[regB] | registers[regC];
                    break;
                case 23:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    registers[regA] = registers[regB] ^ registers[regC];
                    break;
                case 24:
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    registers[dstReg] = ~registers[srcReg];
                    break;
                // Shift counts use only their low five bits, so a count of 33 shifts by 1. Opcode
                // 26 keeps the sign, and opcode 27 fills with zeros.
                case 25:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    registers[regA] = registers[regB] << registers[regC];
                    break;
                case 26:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    registers[regA] = registers[regB] >> registers[regC];
                    break;
                case 27:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    registers[regA] = registers[regB] >>> registers[regC];
                    break;
                // Logical AND and OR test the bitwise result against zero. That equals the logical
                // result when both registers hold 0 or 1.
                case 28:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    if ((registers[regB] & registers[regC]) != 0) {
                        registers[regA] = 1;
                        break;
                    } else {
                        registers[regA] = 0;
                        break;
                    }
                case 29:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    if ((registers[regB] | registers[regC]) != 0) {
                        registers[regA] = 1;
                        break;
                    } else {
                        registers[regA] = 0;
                        break;
                    }
                // Logical NOT: any nonzero register gives 0, and zero gives 1.
                case 31:
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    if (registers[srcReg] != 0) {
                        registers[dstReg] = 0;
                        break;
                    } else {
                        registers[dstReg] = 1;
                        break;
                    }
                // Comparisons write 1 or 0 into A by comparing B and C as signed ints: 32 is <, 33
                // is >, 34 is ==, 35 is !=, 36 is <= and 37 is >=.
                case 32:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    if (registers[regB] < registers[regC]) {
                        registers[regA] = 1;
                        break;
                    } else {
                        registers[regA] = 0;
                        break;
                    }
                case 33:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    if (registers[regB] > registers[regC]) {
                        registers[regA] = 1;
                        break;
                    } else {
                        registers[regA] = 0;
                        break;
                    }
                case 34:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    if (registers[regB] == registers[regC]) {
                        registers[regA] = 1;
                        break;
                    } else {
                        registers[regA] = 0;
                        break;
                    }
                case 35:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    if (registers[regB] != registers[regC]) {
                        registers[regA] = 1;
                        break;
                    } else {
                        registers[regA] = 0;
                        break;
                    }
                case 36:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    if (registers[regB] <= registers[regC]) {
                        registers[regA] = 1;
                        break;
                    } else {
                        registers[regA] = 0;
                        break;
                    }
                case 37:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    if (registers[regB] >= registers[regC]) {
                        registers[regA] = 1;
                        break;
                    } else {
                        registers[regA] = 0;
                        break;
                    }
                // Plain register copy, used for primitives and handles alike.
                case 38:
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    registers[dstReg] = registers[srcReg];
                    break;
                // Narrowing move chosen by the destination's kind. For a char destination the
                // value is zero-extended, so -1 becomes 65535. For byte and short it is
                // sign-extended, so 300 moved into a byte gives 44. Boolean and reference
                // destinations are left unchanged.
                case 39:
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    switch (kinds[dstReg]) {
                        case 1:
                            registers[dstReg] = registers[srcReg];
                            break;
                        case 3:
                            registers[dstReg] = (char) registers[srcReg];
                            break;
                        case 4:
                            registers[dstReg] = (byte) registers[srcReg];
                            break;
                        case 5:
                            registers[dstReg] = (short) registers[srcReg];
                            break;
                    }
                    break;
                // Null test. It writes 1 when the source handle's slot in the table chosen by the
                // source kind is null, and 0 otherwise. A source of any other kind leaves the
                // destination unchanged.
                case 40: {
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    byte kind;
                    if ((kind = kinds[srcReg]) == 16) {
                        if (intArrays[registers[srcReg]] == null) {
                            registers[dstReg] = 1;
                            break;
                        } else {
                            registers[dstReg] = 0;
                            break;
                        }
                    }
                    if (kind == 48) {
                        // For kind 48, the handle is masked to its low 16 bits before indexing
                        // refs, as in the other masked refs lookups in this method.
                        if (refs[registers[srcReg] & 65535] == null) {
                            registers[dstReg] = 1;
                            break;
                        } else {
                            registers[dstReg] = 0;
                            break;
                        }
                    }
                    if (kind == 64) {
                        if (objects[registers[srcReg]] == null) {
                            registers[dstReg] = 1;
                            break;
                        } else {
                            registers[dstReg] = 0;
                            break;
                        }
                    }
                    break;
                }
                // Non-null test: the inverse of opcode 40, choosing the table the same way.
                case 41: {
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    byte kind;
                    if ((kind = kinds[srcReg]) == 16) {
                        if (intArrays[registers[srcReg]] == null) {
                            registers[dstReg] = 0;
                            break;
                        } else {
                            registers[dstReg] = 1;
                            break;
                        }
                    }
                    if (kind == 48) {
                        if (refs[registers[srcReg] & 65535] == null) {
                            registers[dstReg] = 0;
                            break;
                        } else {
                            registers[dstReg] = 1;
                            break;
                        }
                    }
                    if (kind == 64) {
                        if (objects[registers[srcReg]] == null) {
                            registers[dstReg] = 0;
                            break;
                        } else {
                            registers[dstReg] = 1;
                            break;
                        }
                    }
                    break;
                }
                // Unconditional jump within the method. The target is a 16-bit offset from
                // method.offset, and ip lands one below it so the next fetch reads offset+target.
                // For example, offset 500 and target 12 fetch from 512.
                case 42: {
                    int target = (code[++ip] & 255) << 8 | code[++ip] & 255;
                    ip = method.offset + target - 1;
                    break;
                }
                // Jump to an absolute position in another block. method is unchanged, so later
                // relative jumps and returns still use the record of the method that was running.
                case 43: {
                    codeId = code[++ip] & 255;
                    int target = (code[++ip] & 255) << 8 | code[++ip] & 255;
                    code = codes[codeId];
                    ip = target - 1;
                    break;
                }
                // Branch if the register is nonzero. The two target bytes come before the
                // condition register byte. When the branch is not taken, ip stays on that register
                // byte and execution continues after it.
                case 44: {
                    int target = (code[++ip] & 255) << 8 | code[++ip] & 255;
                    if (registers[code[++ip] & 255] != 0) {
                        ip = method.offset + target - 1;
                        break;
                    } else {
                        break;
                    }
                }
                // Branch if the register is zero, with the same operand order as opcode 44.
                case 45: {
                    int target = (code[++ip] & 255) << 8 | code[++ip] & 255;
                    if (registers[code[++ip] & 255] == 0) {
                        ip = method.offset + target - 1;
                        break;
                    } else {
                        break;
                    }
                }
                // New array. The operands are the destination, a type id and a length register. A
                // one-dimensional primitive type gets a typed Java array. Every other type,
                // including multi-dimensional and reference arrays, gets an int array of handles,
                // all starting at 0. A negative length throws NegativeArraySizeException.
                case 51: {
                    dstReg = code[++ip] & 255;
                    byte typeId = code[++ip];
                    int length = registers[code[++ip] & 255];
                    TypeRef typeRef;
                    // kind & -16 is zero only for kinds 0 to 15, which are the primitive element
                    // kinds. A primitive kind outside 1 to 5 allocates nothing and leaves the
                    // destination unchanged.
                    if (((typeRef = typeInfos[typeId & 255]).kind & -16) == 0 && typeRef.dims <= 1) {
                        switch (typeRef.kind) {
                            case 1:
                                registers[dstReg] = heap.allocObject(typeId, new int[length]);
                                break;
                            case 2:
                                registers[dstReg] = heap.allocObject(typeId, new boolean[length]);
                                break;
                            case 3:
                                registers[dstReg] = heap.allocObject(typeId, new char[length]);
                                break;
                            case 4:
                                registers[dstReg] = heap.allocObject(typeId, new byte[length]);
                                break;
                            case 5:
                                registers[dstReg] = heap.allocObject(typeId, new short[length]);
                                break;
                        }
                    } else {
                        // Inner dimensions are not allocated here; their slots start as handle 0.
                        registers[dstReg] = heap.allocObject(typeId, new int[length]);
                    }
                    break;
                }
                // Array load. The array's own type decides how many index registers follow: a
                // d-dimensional array carries d of them. Each extra register steps into the inner
                // array whose handle is stored in the outer one. For example, a 2-D int array
                // a[i][j] reads i, takes the handle a[i], then reads j and loads from that inner
                // array.
                case 52: {
                    dstReg = code[++ip] & 255;
                    int arr = registers[code[++ip] & 255];
                    int idx = registers[code[++ip] & 255];
                    byte kind = heap.objectCells[arr].kind;
                    TypeRef typeRef;
                    // A multi-dimensional level is always an int array of inner handles, whatever
                    // the final element kind.
                    for (int dims = (typeRef = typeInfos[kind & 255]).dims; dims > 1; dims--) {
                        arr = ((int[]) objects[arr])[idx];
                        idx = registers[code[++ip] & 255];
                    }
                    // typeRef still describes the outer array, and its kind is the innermost
                    // element kind. Booleans load as 1 or 0; chars load zero-extended, bytes and
                    // shorts sign-extended. Reference elements fall to the default case.
                    switch (typeRef.kind) {
                        case 1:
                            registers[dstReg] = ((int[]) objects[arr])[idx];
                            break;
                        case 2:
                            registers[dstReg] = ((boolean[]) objects[arr])[idx] ? 1 : 0;
                            break;
                        case 3:
                            registers[dstReg] = ((char[]) objects[arr])[idx];
                            break;
                        case 4:
                            registers[dstReg] = ((byte[]) objects[arr])[idx];
                            break;
                        case 5:
                            registers[dstReg] = ((short[]) objects[arr])[idx];
                            break;
                        default:
                            registers[dstReg] = ((int[]) objects[arr])[idx];
                            break;
                    }
                    break;
                }
                // Array load with the dimension count taken from the instruction. Every level is
                // read as an int array, so it serves int and reference elements without consulting
                // the type table.
                case 53: {
                    dstReg = code[++ip] & 255;
                    int arr = registers[code[++ip] & 255];
                    byte dims = code[++ip];
                    int idx = registers[code[++ip] & 255];
                    while (dims > 1) {
                        arr = ((int[]) objects[arr])[idx];
                        idx = registers[code[++ip] & 255];
                        dims--;
                    }
                    registers[dstReg] = ((int[]) objects[arr])[idx];
                    break;
                }
                // Array store. It uses the same dimension walk as opcode 52, and the value
                // register comes after all index registers.
                case 54: {
                    int arr = registers[code[++ip] & 255];
                    int idx = registers[code[++ip] & 255];
                    byte kind = heap.objectCells[arr].kind;
                    TypeRef typeRef;
                    for (int dims = (typeRef = typeInfos[kind & 255]).dims; dims > 1; dims--) {
                        arr = ((int[]) objects[arr])[idx];
                        idx = registers[code[++ip] & 255];
                    }
                    // Primitive values are narrowed by the cast for their element kind, so storing
                    // 300 into a byte array keeps 44.
                    int value = registers[code[++ip] & 255];
                    switch (typeRef.kind) {
                        case 1:
                            ((int[]) objects[arr])[idx] = value;
                            break;
                        case 2:
                            ((boolean[]) objects[arr])[idx] = value != 0;
                            break;
                        case 3:
                            ((char[]) objects[arr])[idx] = (char) value;
                            break;
                        case 4:
                            ((byte[]) objects[arr])[idx] = (byte) value;
                            break;
                        case 5:
                            ((short[]) objects[arr])[idx] = (short) value;
                            break;
                        default: {
                            // Reference elements are type-checked. A class instance must be a
                            // subclass of the element class, and a handle's type must equal the
                            // element type or be compatible with it. A value of 0 is always
                            // allowed, as null.
                            int ok = 1;
                            if (typeRef.kind == 16) {
                                ok = !isSubtype(heap.arrayCells[value].kind, typeRef.elementType) && value != 0 ? 0 : 1;
                            } else if (typeRef.kind == 48) {
                                byte kind2;
                                ok = (kind2 = heap.handleCells[value].kind) != typeRef.elementType && !Interpreter.isCompatible(kind2, typeRef.elementType) && value != 0 ? 0 : 1;
                            }
                            if (ok == 0) {
                                throw new ClassCastException();
                            }
                            // arr is now the innermost array. If that array's mark is lower than
                            // the stored value's mark, the value's mark is lowered to match, so a
                            // value never keeps a higher mark than an array that holds it.
                            short flags = heap.objectCells[arr].mark;
                            if (typeRef.kind == 16) {
                                if (flags < heap.arrayCells[value].mark) {
                                    heap.arrayCells[value].mark = flags;
                                }
                            } else if (typeRef.kind == 48 && flags < heap.handleCells[value].mark) {
                                heap.handleCells[value].mark = flags;
                            }
                            ((int[]) objects[arr])[idx] = value;
                            break;
                        }
                    }
                    break;
                }
                // Array store with the dimension count taken from the instruction. All levels are
                // int arrays, and there is no type check and no mark update.
                case 55: {
                    int arr = registers[code[++ip] & 255];
                    byte dims = code[++ip];
                    int idx = registers[code[++ip] & 255];
                    while (dims > 1) {
                        arr = ((int[]) objects[arr])[idx];
                        idx = registers[code[++ip] & 255];
                        dims--;
                    }
                    int value = registers[code[++ip] & 255];
                    ((int[]) objects[arr])[idx] = value;
                    break;
                }
                // Array length. The typed Java array is chosen as in opcode 51. A one-dimensional
                // array whose primitive kind is outside 1 to 5 throws NullPointerException.
                case 56: {
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    byte kind = heap.objectCells[registers[srcReg]].kind;
                    TypeRef typeRef;
                    if (((typeRef = typeInfos[kind & 255]).kind & -16) == 0 && typeRef.dims <= 1) {
                        switch (typeRef.kind) {
                            case 1:
                                registers[dstReg] = ((int[]) objects[registers[srcReg]]).length;
                                break;
                            case 2:
                                registers[dstReg] = ((boolean[]) objects[registers[srcReg]]).length;
                                break;
                            case 3:
                                registers[dstReg] = ((char[]) objects[registers[srcReg]]).length;
                                break;
                            case 4:
                                registers[dstReg] = ((byte[]) objects[registers[srcReg]]).length;
                                break;
                            case 5:
                                registers[dstReg] = ((short[]) objects[registers[srcReg]]).length;
                                break;
                            default:
                                throw new NullPointerException();
                        }
                    } else {
                        registers[dstReg] = ((int[]) objects[registers[srcReg]]).length;
                    }
                    break;
                }
                // Checked cast between array types. It passes for 0, for the same type id, or for
                // types castable in either direction, and otherwise throws ClassCastException. The
                // handle is copied unchanged.
                case 57: {
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    byte typeId = code[++ip];
                    byte kind = heap.objectCells[registers[srcReg]].kind;
                    // Because both directions are tried, a cast from an element supertype down to
                    // a subtype passes this check as well as an upcast.
                    if (registers[srcReg] != 0 && kind != typeId && !isCastable(typeId, kind) && !isCastable(kind, typeId)) {
                        throw new ClassCastException();
                    }
                    registers[dstReg] = registers[srcReg];
                    break;
                }
                // instanceof for array types, writing 1 or 0 after first clearing the destination.
                // A handle-kind source is accepted only when it is a wrapper (cell kind 0) whose
                // ArrayRef kind is 64, meaning it wraps an array. Otherwise the source must be an
                // array-kind register.
                case 58: {
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    byte typeId = code[++ip];
                    registers[dstReg] = 0;
                    int handle = registers[srcReg];
                    if (kinds[srcReg] == 48) {
                        // The early breaks leave the 0 written above: a null handle, a handle that
                        // is not a wrapper, or a wrapper around something other than an array.
                        if (handle == 0 || heap.handleCells[handle].kind != 0 || ((ArrayRef) refs[handle & 65535]).kind != 64) {
                            break;
                        }
                        if (((ArrayRef) refs[handle & 65535]).type != typeId) {
                            TypeRef typeRef;
                            // When the type ids differ, both types must share an element kind, and
                            // their elements must be related: class elements by isSubtype, handle
                            // elements by Interpreter.isCompatible.
                            if ((typeRef = typeInfos[((ArrayRef) refs[handle & 65535]).type & 255]).kind != typeInfos[typeId & 255].kind) {
                                break;
                            }
                            if (typeRef.kind != 16
                                    || !isSubtype(typeRef.elementType, typeInfos[typeId & 255].elementType)) {
                                if (typeRef.kind != 48 || !Interpreter.isCompatible(typeRef.elementType, typeInfos[typeId & 255].elementType)) {
                                    break;
                                }
                            }
                            registers[dstReg] = 1;
                            break;
                        }
                        registers[dstReg] = 1;
                        break;
                    } else {
                        TypeRef typeRef;
                        // Array-kind source: an equal type id passes, and otherwise the element
                        // rule used for wrappers applies. Any other source kind breaks out with 0.
                        if (kinds[srcReg] != 64 || heap.objectCells[handle].kind != typeId && ((typeRef = typeInfos[heap.objectCells[handle].kind & 255]).kind
                                != typeInfos[typeId & 255].kind || (typeRef.kind != 16
                                || !isSubtype(typeRef.elementType, typeInfos[typeId & 255].elementType))
                                && (typeRef.kind != 48 || !Interpreter.isCompatible(typeRef.elementType, typeInfos[typeId & 255].elementType)))) {
                            break;
                        }
                        registers[dstReg] = 1;
                        break;
                    }
                }
                // New instance. It allocates fieldCount + 1 int slots and writes the class id into
                // slot 0. It then calls the constructor whose selector byte follows, with the new
                // object as receiver and the argument layout of opcode 2. The destination register
                // is set before the call, so the caller already holds the object when the
                // constructor returns.
                case 61: {
                    int dst = code[++ip] & 255;
                    byte typeId = code[++ip];
                    DataHolder side = classes[typeId & 255];
                    registers[dst] = heap.allocIntArray(typeId, side.fieldCount + 1);
                    intArrays[registers[dst]][0] = typeId;
                    byte typeId2 = code[++ip];
                    HandleRecord record;
                    int[] args;
                    (args = new int[(record = findMethod(heap.arrayCells[registers[dst]].kind, typeId2)).layout.length])[0] = registers[dst];
                    for (int n = 0; n < record.argRegisters.length; n++) {
                        int src = code[++ip] & 255;
                        args[record.argRegisters[n]] = registers[src];
                    }
                    enter(args, record);
                    break;
                }
                // Field load. The operands are an instance handle register and a field slot byte;
                // slot 0 holds the class id written by opcode 61, and the later slots hold fields
                // in merged order.
                case 62: {
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    int index = code[++ip] & 255;
                    registers[dstReg] = intArrays[registers[srcReg]][index];
                    break;
                }
                // Field store. A reference value also gets its mark lowered to the container's
                // mark when the container's is smaller, the same rule as opcode 54.
                case 63: {
                    dstReg = code[++ip] & 255;
                    int index = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    intArrays[registers[dstReg]][index] = registers[srcReg];
                    // kind & -16 is nonzero only for the reference kinds 16, 48 and 64, so
                    // primitive stores skip the mark step.
                    if ((kinds[srcReg] & -16) != 0) {
                        short flags = heap.arrayCells[registers[dstReg]].mark;
                        RecordEntry entry = null;
                        switch (kinds[srcReg]) {
                            case 16:
                                entry = heap.arrayCells[registers[srcReg]];
                                break;
                            case 48:
                                entry = heap.handleCells[registers[srcReg]];
                                break;
                            case 64:
                                entry = heap.objectCells[registers[srcReg]];
                                break;
                        }
                        if (flags < entry.mark) {
                            entry.mark = flags;
                        }
                    }
                    break;
                }
                // Static field load. The operands are a class index byte and a static slot byte;
                // the values live in that class's staticValues.
                case 64: {
                    dstReg = code[++ip] & 255;
                    DataHolder side = classes[code[++ip] & 255];
                    int index = code[++ip] & 255;
                    registers[dstReg] = side.staticValues[index];
                    break;
                }
                // Static field store. A stored reference has its mark set to 0 outright, instead
                // of the compare-and-lower used for field and array stores.
                case 65: {
                    DataHolder side = classes[code[++ip] & 255];
                    int index = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    side.staticValues[index] = registers[srcReg];
                    if ((kinds[srcReg] & -16) != 0) {
                        switch (kinds[srcReg]) {
                            case 16:
                                heap.arrayCells[registers[srcReg]].mark = 0;
                                break;
                            case 48:
                                heap.handleCells[registers[srcReg]].mark = 0;
                                break;
                            case 64:
                                heap.objectCells[registers[srcReg]].mark = 0;
                                break;
                        }
                    }
                    break;
                }
                // Checked cast to a class. It passes when the target is the root placeholder or
                // the value is 0. Otherwise it walks up from the object's class until it finds the
                // target or reaches the root. With C extends B extends A, a C object cast to A
                // passes after two steps, while an A object cast to C reaches the root and throws
                // ClassCastException.
                case 66: {
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    operand = code[++ip];
                    int ok = classes[operand & 255].classId != 0 && registers[srcReg] != 0 ? 0 : 1;
                    // The cell for the source handle is read even for 0, but the walk is skipped
                    // because ok is already 1.
                    DataHolder side = classes[heap.arrayCells[registers[srcReg]].kind & 255];
                    while (ok == 0 && side.classId != 0) {
                        if (side.classId == operand) {
                            ok = 1;
                        } else {
                            side = classes[side.superId & 255];
                        }
                    }
                    if (ok == 0) {
                        throw new ClassCastException();
                    }
                    registers[dstReg] = registers[srcReg];
                    break;
                }
                // instanceof for classes, writing 1 or 0. A handle-kind source counts only when it
                // is a wrapper around a class instance (ArrayRef kind 16) whose type is a
                // subclass. A class-instance source is tested directly: exact class id first, then
                // isSubtype. Other kinds write 0.
                case 67: {
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    operand = code[++ip];
                    registers[dstReg] = 0;
                    int handle = registers[srcReg];
                    if (kinds[srcReg] == 48) {
                        if (handle != 0 && heap.handleCells[handle].kind == 0 && ((ArrayRef) refs[handle & 65535]).kind == 16 && isSubtype(((ArrayRef) refs[handle & 65535]).type, (byte) operand)) {
                            registers[dstReg] = 1;
                            break;
                        } else {
                            break;
                        }
                    } else {
                        if (kinds[srcReg] == 16) {
                            if (heap.arrayCells[handle].kind == operand) {
                                registers[dstReg] = 1;
                                break;
                            } else if (isSubtype(heap.arrayCells[handle].kind, (byte) operand)) {
                                registers[dstReg] = 1;
                                break;
                            } else {
                                break;
                            }
                        }
                        break;
                    }
                }
                // Reference equality between the refs entries of two handle registers, decided by
                // ArrayRef.isSameRef and written as 1 or 0. Opcode 77 writes the inverse.
                case 76:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    if (ArrayRef.isSameRef((ArrayRef) refs[registers[regB] & 65535], (ArrayRef) refs[registers[regC] & 65535])) {
                        registers[regA] = 1;
                        break;
                    } else {
                        registers[regA] = 0;
                        break;
                    }
                case 77:
                    regA = code[++ip] & 255;
                    regB = code[++ip] & 255;
                    regC = code[++ip] & 255;
                    if (!ArrayRef.isSameRef((ArrayRef) refs[registers[regB] & 65535], (ArrayRef) refs[registers[regC] & 65535])) {
                        registers[regA] = 1;
                        break;
                    } else {
                        registers[regA] = 0;
                        break;
                    }
                // Turns any reference register into a handle index in refs. A handle that is
                // already a wrapper passes through with its own index, and 0 stays 0. Any other
                // object gets an ArrayRef stored on its heap cell the first time, so later
                // conversions of the same object return the same index.
                case 78: {
                    dstReg = code[++ip] & 255;
                    int src = code[++ip] & 255;
                    int handle = registers[src];
                    byte elemType = 0;
                    // elemType is the object's type taken from its cell: a class id for kind 16, a
                    // native kind for 48, a type id for 64.
                    if (kinds[src] == 16) {
                        elemType = heap.arrayCells[handle].kind;
                    } else if (kinds[src] == 48) {
                        elemType = heap.handleCells[handle].kind;
                    } else if (kinds[src] == 64) {
                        elemType = heap.objectCells[handle].kind;
                    }
                    byte kind = kinds[src];
                    short index;
                    if (kind == 48 && elemType == 0 && handle != 0) {
                        // This reads through Interpreter.state, which the constructor set to this
                        // instance.
                        index = ((ArrayRef) Interpreter.state.refs[handle]).index;
                    } else if (handle == 0) {
                        index = 0;
                    } else {
                        RecordEntry entry = null;
                        if (kind == 16) {
                            entry = Interpreter.state.heap.arrayCells[handle];
                        } else if (kind == 48) {
                            entry = Interpreter.state.heap.handleCells[handle];
                        } else if (kind == 64) {
                            entry = Interpreter.state.heap.objectCells[handle];
                        }
                        if (entry.target == null) {
                            // The wrapper records the source kind, the object's type and its
                            // handle. Opcodes 58, 67 and 88 later read that kind and type back
                            // from the wrapper.
                            entry.target = new ArrayRef(kind, elemType, handle);
                        }
                        index = entry.target.index;
                    }
                    registers[dstReg] = index;
                    break;
                }
                case 79: {
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    byte typeA = code[++ip];
                    byte typeB = code[++ip];
                    // Stores the int that ArrayRef.castCode derives from the two type bytes and
                    // the wrapper at the masked source handle.
                    registers[dstReg] = ArrayRef.castCode(typeA, typeB, (ArrayRef) refs[registers[srcReg] & 65535]);
                    break;
                }
                // Constructs a native object. The operands are the destination, a native kind, a
                // variant byte that selects the constructor, and then that constructor's argument
                // registers.
                case 80: {
                    int dst = code[++ip] & 255;
                    int kind = code[++ip] & 255;
                    int argc = code[++ip] & 255;
                    // Operands are read through Interpreter.pc, which starts at ip and is copied
                    // back at the end. ip therefore moves past exactly the bytes the chosen
                    // variant consumed; an unknown kind or variant reads none and stores 0.
                    Interpreter.pc = Interpreter.state.ip;
                    Handle created = null;
                    constructSwitch:
                    switch (kind) {
                        case 3:
                            switch (argc) {
                                case 3:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    // Kind 3, variant 3 reads three registers. The third becomes a
                                    // boolean by testing it against 0.
                                    created = new Frame(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD], Interpreter.state.registers[Interpreter.operandE] != 0);
                                    break constructSwitch;
                            }
                            break;
                        case 5:
                            switch (argc) {
                                case 2:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandF = Interpreter.state.code[++Interpreter.pc] & 255;
                                    created = new Rect(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD], Interpreter.state.registers[Interpreter.operandE], Interpreter.state.registers[Interpreter.operandF]);
                                    break constructSwitch;
                                case 11:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    // Copy constructors take their source object from refs by
                                    // handle, without masking.
                                    created = new Rect((Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]]);
                                    break constructSwitch;
                            }
                            break;
                        case 7:
                            switch (argc) {
                                case 2:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    // The byte array comes from array storage, and the second
                                    // register is narrowed to a byte.
                                    created = new DataChunk((byte[]) Interpreter.state.objects[Interpreter.state.registers[Interpreter.operandC]], (byte) Interpreter.state.registers[Interpreter.operandD]);
                                    break constructSwitch;
                            }
                            break;
                        case 8:
                            switch (argc) {
                                case 3:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    created = new Text((Text) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]]);
                                    break constructSwitch;
                                case 7:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    created = new Text(Interpreter.state.registers[Interpreter.operandC]);
                                    break constructSwitch;
                                case 10:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    created = new Text((char) Interpreter.state.registers[Interpreter.operandC]);
                                    break constructSwitch;
                                case 11:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    created = new Text((byte) Interpreter.state.registers[Interpreter.operandC]);
                                    break constructSwitch;
                                case 15:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    created = new Text((short) Interpreter.state.registers[Interpreter.operandC]);
                                    break constructSwitch;
                                case 19:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    created = new Text((char[]) Interpreter.state.objects[Interpreter.state.registers[Interpreter.operandC]]);
                                    break constructSwitch;
                                case 20:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    created = new Text(Interpreter.state.registers[Interpreter.operandC] != 0);
                                    break constructSwitch;
                                case 21:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    created = new Text((byte[]) Interpreter.state.objects[Interpreter.state.registers[Interpreter.operandC]]);
                                    break constructSwitch;
                            }
                            break;
                        case 11:
                            switch (argc) {
                                case 7:
                                    // Kind 11, variant 7 takes no operand bytes.
                                    created = new Buffer();
                                    break constructSwitch;
                            }
                            break;
                        case 13:
                            switch (argc) {
                                case 12:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    created = new ObjectValue((MultiTapInput) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]]);
                                    break constructSwitch;
                            }
                            break;
                        case 15:
                            switch (argc) {
                                case 10:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    // Kind 15, variant 10 reads a value register and a flag
                                    // register, the flag tested against 0.
                                    created = new PausableTimer(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD] != 0);
                                    break constructSwitch;
                                case 11:
                                    created = new PausableTimer();
                                    break constructSwitch;
                            }
                            break;
                        case 19:
                            switch (argc) {
                                case 2:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    created = new RecordStoreSlot((Text) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]]);
                                    break constructSwitch;
                            }
                            break;
                        case 20:
                            switch (argc) {
                                case 4:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandF = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandG = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandH = Interpreter.state.code[++Interpreter.pc] & 255;
                                    // Kind 20, variant 4 reads six registers in order.
                                    created = new Timestamp(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD], Interpreter.state.registers[Interpreter.operandE], Interpreter.state.registers[Interpreter.operandF], Interpreter.state.registers[Interpreter.operandG], Interpreter.state.registers[Interpreter.operandH]);
                                    break constructSwitch;
                                case 7:
                                    created = new Timestamp();
                                    break constructSwitch;
                                case 8:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    created = new Timestamp(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD], Interpreter.state.registers[Interpreter.operandE]);
                                    break constructSwitch;
                            }
                            break;
                        case 21:
                            switch (argc) {
                                case 2:
                                    created = new RandomHolder();
                                    break constructSwitch;
                                case 4:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    created = new RandomHolder(Interpreter.state.registers[Interpreter.operandC]);
                                    break constructSwitch;
                            }
                            break;
                    }
                    // The new object's index is stored as its handle, and 0 is stored when nothing
                    // was built.
                    Interpreter.state.registers[dst] = created == null ? 0 : created.index;
                    Interpreter.state.ip = Interpreter.pc;
                    break;
                }
                // Reads a field of a native object. The handle's cell kind picks the class, and
                // the field byte picks the member. Numbers are stored as they are, booleans as 1
                // or 0, and object fields as their handle index, or 0 for null. Unknown fields
                // leave the destination unchanged.
                case 81: {
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    int fieldId = code[++ip] & 255;
                    int dstCopy = dstReg;
                    int objSlot = srcReg;
                    // refs and handleCells are indexed here by the raw register value, not masked.
                    byte objKind = Interpreter.state.heap.handleCells[Interpreter.state.registers[objSlot]].kind;
                    Object obj = Interpreter.state.refs[Interpreter.state.registers[objSlot]];
                    switch (objKind) {
                        case 1:
                            switch (fieldId) {
                                case 1:
                                    Interpreter.state.registers[dstCopy] = ((CharFont) obj).spaceWidth;
                                    break;
                                case 2:
                                    Interpreter.state.registers[dstCopy] = ((CharFont) obj).letterSpacing;
                                    break;
                            }
                            break;
                        case 5:
                            switch (fieldId) {
                                case 1:
                                    Interpreter.state.registers[dstCopy] = ((Rect) obj).width;
                                    break;
                                case 2:
                                    Interpreter.state.registers[dstCopy] = ((Rect) obj).y;
                                    break;
                                case 3:
                                    Interpreter.state.registers[dstCopy] = ((Rect) obj).x;
                                    break;
                                case 4:
                                    Interpreter.state.registers[dstCopy] = ((Rect) obj).height;
                                    break;
                            }
                            break;
                        case 13:
                            switch (fieldId) {
                                case 1:
                                    // Object-valued fields come back as the handle index of the
                                    // referenced object, so bytecode can pass them on to other
                                    // native opcodes.
                                    Interpreter.state.registers[dstCopy] = ((ObjectValue) obj).target == null ? 0 : (int) ((ObjectValue) obj).target.index;
                                    break;
                                case 2:
                                    Interpreter.state.registers[dstCopy] = ((ObjectValue) obj).owner == null ? 0 : (int) ((ObjectValue) obj).owner.index;
                                    break;
                            }
                            break;
                        case 15:
                            switch (fieldId) {
                                case 1:
                                    Interpreter.state.registers[dstCopy] = ((PausableTimer) obj).callback == null ? 0 : (int) ((PausableTimer) obj).callback.index;
                                    break;
                            }
                            break;
                        case 17: {
                            int[] regs;
                            int slot;
                            int value;
                            switch (fieldId) {
                                case 1:
                                    Interpreter.state.registers[dstCopy] = ((MultiTapInput) obj).shown ? 1 : 0;
                                    // continue jumps straight to the next fetch. That skips the
                                    // shared store after this switch, because the value has
                                    // already been written.
                                    continue;
                                case 2:
                                    regs = Interpreter.state.registers;
                                    slot = dstCopy;
                                    value = ((MultiTapInput) obj).color;
                                    break;
                                case 3:
                                    regs = Interpreter.state.registers;
                                    slot = dstCopy;
                                    value = ((MultiTapInput) obj).level;
                                    break;
                                case 4:
                                    Interpreter.state.registers[dstCopy] = ((MultiTapInput) obj).bounds == null ? 0 : (int) ((MultiTapInput) obj).bounds.index;
                                    continue;
                                case 5:
                                    Interpreter.state.registers[dstCopy] = ((MultiTapInput) obj).buffer == null ? 0 : (int) ((MultiTapInput) obj).buffer.index;
                                    continue;
                                case 6:
                                    regs = Interpreter.state.registers;
                                    slot = dstCopy;
                                    value = ((MultiTapInput) obj).inputMode;
                                    break;
                                case 7:
                                    Interpreter.state.registers[dstCopy] = ((MultiTapInput) obj).listener == null ? 0 : (int) ((MultiTapInput) obj).listener.index;
                                    continue;
                                case 8:
                                    regs = Interpreter.state.registers;
                                    slot = dstCopy;
                                    value = ((MultiTapInput) obj).handler == null ? 0 : (int) ((MultiTapInput) obj).handler.index;
                                    break;
                                // An unknown field also continues, writing nothing.
                                default:
                                    continue;
                            }
                            regs[slot] = value;
                            break;
                        }
                        case 18:
                            switch (fieldId) {
                                // Exposes the sequences as a VM array of arrays. The outer int
                                // array is typed by Interpreter.findIndex with kind 5, element 0
                                // and dims 2, and holds one handle per inner short array, typed
                                // the same way with dims 1. A null table stores 0.
                                case 1: {
                                    short[][] sequences = ((Animation) obj).sequences;
                                    int[] result = new int[1];
                                    if (sequences != null) {
                                        result[0] = Interpreter.state.heap.allocObject(Interpreter.findIndex((byte) 5, (byte) 0, (byte) 2), new int[((short[][]) sequences).length]);
                                        int[] inner = (int[]) Interpreter.state.objects[result[0]];
                                        for (int i = 0; i < inner.length; i++) {
                                            short[] seq = ((short[][]) sequences)[i];
                                            inner[i] = Interpreter.state.heap.allocObject(Interpreter.findIndex((byte) 5, (byte) 0, (byte) 1), seq);
                                        }
                                    }
                                    Interpreter.state.registers[dstCopy] = result[0];
                                    break;
                                }
                                case 2: {
                                    // Resources become a one-dimensional handle array.
                                    // ArrayRef.resolve turns each non-null entry into a wrapper
                                    // index using that entry's own cell kind, and null entries
                                    // stay 0.
                                    Object[] resources = ((Animation) obj).resources;
                                    int[] result = new int[1];
                                    if (resources != null) {
                                        result[0] = Interpreter.state.heap.allocObject(Interpreter.findIndex((byte) 48, (byte) 0, (byte) 1), new int[((Object[]) resources).length]);
                                        int[] inner = (int[]) Interpreter.state.objects[result[0]];
                                        for (int i = 0; i < inner.length; i++) {
                                            Object resource = ((Object[]) resources)[i];
                                            inner[i] = resource == null ? 0 : (int) ArrayRef.resolve((byte) 48, Interpreter.state.heap.handleCells[((Handle) resource).index].kind, (Handle) resource).index;
                                        }
                                    }
                                    Interpreter.state.registers[dstCopy] = result[0];
                                    break;
                                }
                                case 3:
                                    // The command list is stored as a one-dimensional short array
                                    // typed by findIndex with kind 5, element 0 and dims 1.
                                    Interpreter.state.registers[dstCopy] = Interpreter.state.heap.allocObject(Interpreter.findIndex((byte) 5, (byte) 0, (byte) 1), ((Animation) obj).commands);
                                    break;
                            }
                            break;
                    }
                    break;
                }
                // Native field store through Interpreter.storeField, given the destination object
                // register, the field byte and the source register. A reference value then has its
                // mark lowered to the object's handle-cell mark if that is smaller.
                case 82: {
                    dstReg = code[++ip] & 255;
                    int arg1 = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    Interpreter.storeField(dstReg, arg1, srcReg);
                    if ((kinds[srcReg] & -16) != 0) {
                        short flags = heap.handleCells[registers[dstReg]].mark;
                        RecordEntry entry = null;
                        switch (kinds[srcReg]) {
                            case 16:
                                entry = heap.arrayCells[registers[srcReg]];
                                break;
                            case 48:
                                entry = heap.handleCells[registers[srcReg]];
                                break;
                            case 64:
                                entry = heap.objectCells[registers[srcReg]];
                                break;
                        }
                        if (flags < entry.mark) {
                            entry.mark = flags;
                        }
                    }
                    break;
                }
                // Reads a native static or constant, selected by a kind byte and a variant byte.
                // Most entries are fixed numbers. Kind 2 returns the MIDP Graphics anchor
                // constants, and kinds 9, 10 and 23 include mutable statics, with object statics
                // stored as their handle index or 0. Unknown pairs leave the destination
                // unchanged.
                case 83: {
                    dstReg = code[++ip] & 255;
                    int kindKey = code[++ip] & 255;
                    int variantKey = code[++ip] & 255;
                    int dstCopy = dstReg;
                    switch (kindKey) {
                        case 1:
                            switch (variantKey) {
                                case 0:
                                    Interpreter.state.registers[dstCopy] = 0;
                                    break;
                                case 1:
                                    Interpreter.state.registers[dstCopy] = 6;
                                    break;
                            }
                            break;
                        case 2:
                            switch (variantKey) {
                                case 0:
                                    Interpreter.state.registers[dstCopy] = Graphics.BOTTOM;
                                    break;
                                case 1:
                                    Interpreter.state.registers[dstCopy] = Graphics.RIGHT;
                                    break;
                                case 2:
                                    Interpreter.state.registers[dstCopy] = Graphics.LEFT;
                                    break;
                                case 3:
                                    Interpreter.state.registers[dstCopy] = Graphics.HCENTER;
                                    break;
                                case 4:
                                    Interpreter.state.registers[dstCopy] = Graphics.TOP;
                                    break;
                                case 5:
                                    Interpreter.state.registers[dstCopy] = Graphics.VCENTER;
                                    break;
                            }
                            break;
                        case 4:
                            switch (variantKey) {
                                case 0:
                                    Interpreter.state.registers[dstCopy] = 3;
                                    break;
                                case 1:
                                    Interpreter.state.registers[dstCopy] = 0;
                                    break;
                                case 2:
                                    Interpreter.state.registers[dstCopy] = 19;
                                    break;
                                case 3:
                                    Interpreter.state.registers[dstCopy] = 2;
                                    break;
                                case 4:
                                    Interpreter.state.registers[dstCopy] = 18;
                                    break;
                                case 5:
                                    Interpreter.state.registers[dstCopy] = 16;
                                    break;
                                case 6:
                                    Interpreter.state.registers[dstCopy] = 1;
                                    break;
                                case 7:
                                    Interpreter.state.registers[dstCopy] = 17;
                                    break;
                            }
                            break;
                        case 9: {
                            int[] regs;
                            int slot;
                            int value;
                            switch (variantKey) {
                                case 0:
                                    regs = Interpreter.state.registers;
                                    slot = dstCopy;
                                    value = 0;
                                    break;
                                case 1:
                                    regs = Interpreter.state.registers;
                                    slot = dstCopy;
                                    value = 1;
                                    break;
                                case 2:
                                    regs = Interpreter.state.registers;
                                    slot = dstCopy;
                                    value = 0;
                                    break;
                                case 3:
                                    regs = Interpreter.state.registers;
                                    slot = dstCopy;
                                    value = 128;
                                    break;
                                case 4:
                                    regs = Interpreter.state.registers;
                                    slot = dstCopy;
                                    value = 2;
                                    break;
                                case 5:
                                    regs = Interpreter.state.registers;
                                    slot = dstCopy;
                                    value = BitUtil.backgroundColor;
                                    break;
                                case 6:
                                    regs = Interpreter.state.registers;
                                    slot = dstCopy;
                                    value = 160;
                                    break;
                                case 7:
                                    Interpreter.state.registers[dstCopy] = BitUtil.textModel == null ? 0 : (int) BitUtil.textModel.index;
                                    // continue skips the shared store at the end of kind 9,
                                    // because this value was written directly.
                                    continue;
                                case 8:
                                    regs = Interpreter.state.registers;
                                    slot = dstCopy;
                                    value = 1;
                                    break;
                                case 9:
                                    Interpreter.state.registers[dstCopy] = BitUtil.loaded ? 1 : 0;
                                    continue;
                                case 10:
                                    Interpreter.state.registers[dstCopy] = BitUtil.font == null ? 0 : (int) BitUtil.font.index;
                                    continue;
                                case 11:
                                    regs = Interpreter.state.registers;
                                    slot = dstCopy;
                                    value = 2;
                                    break;
                                case 12:
                                    Interpreter.state.registers[dstCopy] = BitUtil.ready ? 1 : 0;
                                    continue;
                                case 13:
                                    regs = Interpreter.state.registers;
                                    slot = dstCopy;
                                    value = BitUtil.viewport == null ? 0 : (int) BitUtil.viewport.index;
                                    break;
                                // An unknown variant of kind 9 continues without writing.
                                default:
                                    continue;
                            }
                            regs[slot] = value;
                            break;
                        }
                        case 10:
                            switch (variantKey) {
                                case 0:
                                    // Engine objects are exposed as their handle index, or 0 when
                                    // the static is null.
                                    Interpreter.state.registers[dstCopy] = GameEngine.resources == null ? 0 : (int) GameEngine.resources.index;
                                    break;
                                case 1:
                                    Interpreter.state.registers[dstCopy] = GameEngine.world == null ? 0 : (int) GameEngine.world.index;
                                    break;
                                case 2:
                                    Interpreter.state.registers[dstCopy] = GameEngine.instance == null ? 0 : (int) GameEngine.instance.index;
                                    break;
                                case 3:
                                    Interpreter.state.registers[dstCopy] = GameEngine.keyTarget == null ? 0 : (int) GameEngine.keyTarget.index;
                                    break;
                            }
                            break;
                        case 14:
                            switch (variantKey) {
                                case 0:
                                    Interpreter.state.registers[dstCopy] = 1;
                                    break;
                                case 1:
                                    Interpreter.state.registers[dstCopy] = 2;
                                    break;
                                case 2:
                                    Interpreter.state.registers[dstCopy] = 3;
                                    break;
                            }
                            break;
                        case 17:
                            switch (variantKey) {
                                case 0:
                                    Interpreter.state.registers[dstCopy] = -8;
                                    break;
                                case 1:
                                    Interpreter.state.registers[dstCopy] = -3;
                                    break;
                                case 2:
                                    Interpreter.state.registers[dstCopy] = 27;
                                    break;
                                case 3:
                                    Interpreter.state.registers[dstCopy] = -1;
                                    break;
                                case 4:
                                    Interpreter.state.registers[dstCopy] = -5;
                                    break;
                                case 5:
                                    Interpreter.state.registers[dstCopy] = -7;
                                    break;
                                case 6:
                                    Interpreter.state.registers[dstCopy] = 23;
                                    break;
                                case 7:
                                    Interpreter.state.registers[dstCopy] = -1;
                                    break;
                                case 8:
                                    Interpreter.state.registers[dstCopy] = 155;
                                    break;
                                case 9:
                                    Interpreter.state.registers[dstCopy] = 91;
                                    break;
                                case 10:
                                    Interpreter.state.registers[dstCopy] = -2;
                                    break;
                                case 11:
                                    Interpreter.state.registers[dstCopy] = -4;
                                    break;
                                case 12:
                                    Interpreter.state.registers[dstCopy] = 59;
                                    break;
                                case 13:
                                    Interpreter.state.registers[dstCopy] = 16711935;
                                    break;
                                case 14:
                                    Interpreter.state.registers[dstCopy] = -6;
                                    break;
                            }
                            break;
                        case 18:
                            switch (variantKey) {
                                case 0:
                                    Interpreter.state.registers[dstCopy] = 0;
                                    break;
                                case 1:
                                    Interpreter.state.registers[dstCopy] = 7;
                                    break;
                                case 2:
                                    Interpreter.state.registers[dstCopy] = 8;
                                    break;
                                case 3:
                                    Interpreter.state.registers[dstCopy] = 7;
                                    break;
                                case 4:
                                    Interpreter.state.registers[dstCopy] = 0;
                                    break;
                                case 5:
                                    Interpreter.state.registers[dstCopy] = 5;
                                    break;
                                case 6:
                                    Interpreter.state.registers[dstCopy] = 3;
                                    break;
                                case 7:
                                    Interpreter.state.registers[dstCopy] = 2;
                                    break;
                                case 8:
                                    Interpreter.state.registers[dstCopy] = 7;
                                    break;
                                case 9:
                                    Interpreter.state.registers[dstCopy] = 4;
                                    break;
                                case 10:
                                    Interpreter.state.registers[dstCopy] = 4;
                                    break;
                                case 11:
                                    Interpreter.state.registers[dstCopy] = 1;
                                    break;
                                case 12:
                                    Interpreter.state.registers[dstCopy] = 3;
                                    break;
                                case 13:
                                    Interpreter.state.registers[dstCopy] = 1;
                                    break;
                                case 14:
                                    Interpreter.state.registers[dstCopy] = 2;
                                    break;
                                case 15:
                                    Interpreter.state.registers[dstCopy] = 6;
                                    break;
                                case 16:
                                    Interpreter.state.registers[dstCopy] = 5;
                                    break;
                                case 17:
                                    Interpreter.state.registers[dstCopy] = 3;
                                    break;
                                case 18:
                                    Interpreter.state.registers[dstCopy] = 6;
                                    break;
                                case 19:
                                    Interpreter.state.registers[dstCopy] = 6;
                                    break;
                                case 20:
                                    Interpreter.state.registers[dstCopy] = 3;
                                    break;
                                case 21:
                                    Interpreter.state.registers[dstCopy] = 4;
                                    break;
                            }
                            break;
                        case 23:
                            switch (variantKey) {
                                case 0:
                                    Interpreter.state.registers[dstCopy] = 101;
                                    break;
                                case 1:
                                    // Only this variant of kind 23 is mutable; opcode 84 writes
                                    // it.
                                    Interpreter.state.registers[dstCopy] = Audio.volume;
                                    break;
                                case 2:
                                    Interpreter.state.registers[dstCopy] = 100;
                                    break;
                                case 3:
                                    Interpreter.state.registers[dstCopy] = 105;
                                    break;
                                case 4:
                                    Interpreter.state.registers[dstCopy] = 100;
                                    break;
                                case 5:
                                    Interpreter.state.registers[dstCopy] = 2;
                                    break;
                                case 6:
                                    Interpreter.state.registers[dstCopy] = 0;
                                    break;
                                case 7:
                                    Interpreter.state.registers[dstCopy] = 103;
                                    break;
                                case 8:
                                    Interpreter.state.registers[dstCopy] = 104;
                                    break;
                                case 9:
                                    Interpreter.state.registers[dstCopy] = 1;
                                    break;
                                case 10:
                                    Interpreter.state.registers[dstCopy] = 102;
                                    break;
                            }
                            break;
                        case 25:
                            switch (variantKey) {
                                case 0:
                                    Interpreter.state.registers[dstCopy] = 4;
                                    break;
                                case 1:
                                    Interpreter.state.registers[dstCopy] = 2;
                                    break;
                                case 2:
                                    Interpreter.state.registers[dstCopy] = 3;
                                    break;
                                case 3:
                                    Interpreter.state.registers[dstCopy] = 1;
                                    break;
                            }
                            break;
                    }
                    break;
                }
                // Writes a native static selected by kind and variant. Object statics are taken
                // from refs by the source handle, unmasked. Afterwards a reference source has its
                // mark set to 0, as in opcode 65.
                case 84: {
                    int kind = code[++ip] & 255;
                    int variant = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    int srcCopy = srcReg;
                    int variantCopy = variant;
                    fieldSwitch:
                    switch (kind) {
                        case 9:
                            switch (variantCopy) {
                                case 5:
                                    BitUtil.backgroundColor = Interpreter.state.registers[srcCopy];
                                    break fieldSwitch;
                                case 7:
                                    // A handle of 0 stores whatever refs[0] holds, cast to Text.
                                    BitUtil.textModel = (Text) Interpreter.state.refs[Interpreter.state.registers[srcCopy]];
                                    break fieldSwitch;
                                case 9:
                                    BitUtil.loaded = Interpreter.state.registers[srcCopy] != 0;
                                    break fieldSwitch;
                                case 10:
                                    BitUtil.font = (CharFont) Interpreter.state.refs[Interpreter.state.registers[srcCopy]];
                                    break fieldSwitch;
                                case 12:
                                    BitUtil.ready = Interpreter.state.registers[srcCopy] != 0;
                                    break fieldSwitch;
                                case 13:
                                    BitUtil.viewport = (Rect) Interpreter.state.refs[Interpreter.state.registers[srcCopy]];
                                    break fieldSwitch;
                            }
                            break;
                        case 10:
                            switch (variantCopy) {
                                case 0:
                                    GameEngine.resources = (Array) Interpreter.state.refs[Interpreter.state.registers[srcCopy]];
                                    break fieldSwitch;
                                case 1:
                                    GameEngine.world = (Font2) Interpreter.state.refs[Interpreter.state.registers[srcCopy]];
                                    break fieldSwitch;
                                case 2:
                                    GameEngine.instance = (GameEngine) Interpreter.state.refs[Interpreter.state.registers[srcCopy]];
                                    break fieldSwitch;
                                case 3:
                                    GameEngine.keyTarget = (MultiTapInput) Interpreter.state.refs[Interpreter.state.registers[srcCopy]];
                                    break fieldSwitch;
                            }
                            break;
                        case 23:
                            switch (variantCopy) {
                                case 1:
                                    Audio.volume = Interpreter.state.registers[srcCopy];
                                    break fieldSwitch;
                            }
                        // Kind 23 with any variant other than 1 falls through to default and
                        // writes nothing.
                        default:
                            break;
                    }
                    // The mark reset runs even when no static matched the kind and variant.
                    if ((kinds[srcReg] & -16) != 0) {
                        switch (kinds[srcReg]) {
                            case 16:
                                heap.arrayCells[registers[srcReg]].mark = 0;
                                break;
                            case 48:
                                heap.handleCells[registers[srcReg]].mark = 0;
                                break;
                            case 64:
                                heap.objectCells[registers[srcReg]].mark = 0;
                                break;
                        }
                    }
                    break;
                }
                // Calls a method on a native object. The operands are a selector byte, the object
                // register, and then the variant's own operand registers, read through
                // Interpreter.pc. Where a variant returns a value, its destination register byte
                // comes last. An unknown kind or selector consumes no operand bytes.
                case 85: {
                    int selector = code[++ip] & 255;
                    int rawReg;
                    int objReg = rawReg = code[++ip] & 255;
                    Interpreter.pc = Interpreter.state.ip;
                    // The handle's cell kind names the native class. refs is indexed here by the
                    // unmasked handle.
                    byte objKind = Interpreter.state.heap.handleCells[Interpreter.state.registers[objReg]].kind;
                    Object obj = Interpreter.state.refs[Interpreter.state.registers[objReg]];
                    methodSwitch:
                    switch (objKind) {
                        case 1:
                            switch (selector) {
                                case 1:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    // Returns the width of the Text in register C, measured by
                                    // this font.
                                    Interpreter.state.registers[Interpreter.operandB] = ((CharFont) obj).stringWidth((Text) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]]);
                                    break;
                                case 2:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.state.registers[Interpreter.operandB] = ((CharFont) obj).charWidth((char) Interpreter.state.registers[Interpreter.operandC]);
                                    break;
                                case 3: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    CharFont charFont;
                                    // Selectors that only read a property take one operand byte:
                                    // the destination register.
                                    Interpreter.state.registers[Interpreter.operandB] = (charFont = (CharFont) obj).height;
                                    break;
                                }
                            }
                            break;
                        case 2:
                            switch (selector) {
                                case 1:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandF = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Canvas2) obj).fillRect(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD], Interpreter.state.registers[Interpreter.operandE], Interpreter.state.registers[Interpreter.operandF]);
                                    break;
                                case 2: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Canvas2 canvasRef;
                                    Interpreter.state.registers[Interpreter.operandB] = (canvasRef = (Canvas2) obj).stateId;
                                    break;
                                }
                                case 3:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Canvas2) obj).setColor(Interpreter.state.registers[Interpreter.operandC]);
                                    break;
                                case 4: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Canvas2 canvas = (Canvas2) obj;
                                    Rect rect = (Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]];
                                    // Outlines the rect, using its own x, y, width and height as
                                    // the four arguments.
                                    canvas.drawRect(rect.x, rect.y, rect.width, rect.height);
                                    break;
                                }
                                case 5:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandF = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandG = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandH = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Canvas2) obj).fillArc(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD], Interpreter.state.registers[Interpreter.operandE], Interpreter.state.registers[Interpreter.operandF], Interpreter.state.registers[Interpreter.operandG], Interpreter.state.registers[Interpreter.operandH]);
                                    break;
                                case 6: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Canvas2 canvas = (Canvas2) obj;
                                    Rect rect = (Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]];
                                    canvas.fillRect(rect.x, rect.y, rect.width, rect.height);
                                    break;
                                }
                                case 7:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandF = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Canvas2) obj).drawRect(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD], Interpreter.state.registers[Interpreter.operandE], Interpreter.state.registers[Interpreter.operandF]);
                                    break;
                                // Records a draw command of five shorts: command 0, the frame's id
                                // from addObject, and three values. It is recorded only when the
                                // frame has a source. ensureCapacity(128) is called first when
                                // fewer than five free slots remain.
                                case 8: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandF = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Canvas2 canvas = (Canvas2) obj;
                                    Frame frame = (Frame) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]];
                                    int valA = Interpreter.state.registers[Interpreter.operandD];
                                    int valB = Interpreter.state.registers[Interpreter.operandE];
                                    int valC = Interpreter.state.registers[Interpreter.operandF];
                                    int valBCopy = valB;
                                    int valACopy = valA;
                                    Frame frameCopy = frame;
                                    Canvas2 canvasCopy = canvas;
                                    // With no source, no command is recorded.
                                    if (frameCopy.getSource() != null) {
                                        if (canvasCopy.position + 5 > canvasCopy.capacity) {
                                            canvasCopy.ensureCapacity(128);
                                        }
                                        canvasCopy.buffer[canvasCopy.position++] = 0;
                                        canvasCopy.buffer[canvasCopy.position++] = (short) canvasCopy.addObject(frameCopy);
                                        canvasCopy.buffer[canvasCopy.position++] = (short) valACopy;
                                        canvasCopy.buffer[canvasCopy.position++] = (short) valBCopy;
                                        canvasCopy.buffer[canvasCopy.position++] = (short) valC;
                                    }
                                    break;
                                }
                                case 9:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandF = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandG = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandH = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Canvas2) obj).drawArc(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD], Interpreter.state.registers[Interpreter.operandE], Interpreter.state.registers[Interpreter.operandF], Interpreter.state.registers[Interpreter.operandG], Interpreter.state.registers[Interpreter.operandH]);
                                    break;
                                case 10:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandF = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandG = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Canvas2) obj).drawText((Text) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]], (CharFont) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandD]], Interpreter.state.registers[Interpreter.operandE], Interpreter.state.registers[Interpreter.operandF], Interpreter.state.registers[Interpreter.operandG]);
                                    break;
                                case 11:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Canvas2) obj).drawImage(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD], (Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandE]]);
                                    break;
                                case 12:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandF = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Canvas2) obj).drawLine(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD], Interpreter.state.registers[Interpreter.operandE], Interpreter.state.registers[Interpreter.operandF]);
                                    break;
                                // Records command 1 followed by four values, each truncated to 16
                                // bits; for example, 70000 is stored as 4464.
                                case 13: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandF = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Canvas2 canvas = (Canvas2) obj;
                                    int valA = Interpreter.state.registers[Interpreter.operandC];
                                    int valB = Interpreter.state.registers[Interpreter.operandD];
                                    int valC = Interpreter.state.registers[Interpreter.operandE];
                                    int valD = Interpreter.state.registers[Interpreter.operandF];
                                    int valCCopy = valC;
                                    int valBCopy = valB;
                                    int valACopy = valA;
                                    Canvas2 canvasCopy = canvas;
                                    // The same capacity rule as selector 8: ensureCapacity(128) is
                                    // called when fewer than five slots remain.
                                    if (canvas.position + 5 > canvasCopy.capacity) {
                                        canvasCopy.ensureCapacity(128);
                                    }
                                    canvasCopy.buffer[canvasCopy.position++] = 1;
                                    canvasCopy.buffer[canvasCopy.position++] = (short) valACopy;
                                    canvasCopy.buffer[canvasCopy.position++] = (short) valBCopy;
                                    canvasCopy.buffer[canvasCopy.position++] = (short) valCCopy;
                                    canvasCopy.buffer[canvasCopy.position++] = (short) valD;
                                    break;
                                }
                                case 14: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Canvas2 canvasRef;
                                    Interpreter.state.registers[Interpreter.operandB] = (canvasRef = (Canvas2) obj).extent;
                                    break;
                                }
                                case 15: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Canvas2 canvas = (Canvas2) obj;
                                    Rect rect = (Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]];
                                    int valA = Interpreter.state.registers[Interpreter.operandD];
                                    int valB = Interpreter.state.registers[Interpreter.operandE];
                                    canvas.fillArc(rect.x, rect.y, rect.width, rect.height, valA, valB);
                                    break;
                                }
                                case 16: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Canvas2 canvas = (Canvas2) obj;
                                    Rect rect = (Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]];
                                    canvas.drawLine(rect.x, rect.y, rect.width, rect.height);
                                    break;
                                }
                                case 17:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandF = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandG = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Canvas2) obj).drawSprite((Sprite) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]], Interpreter.state.registers[Interpreter.operandD], Interpreter.state.registers[Interpreter.operandE], Interpreter.state.registers[Interpreter.operandF], Interpreter.state.registers[Interpreter.operandG]);
                                    break;
                                case 18: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Canvas2 canvas = (Canvas2) obj;
                                    Rect rect = (Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]];
                                    int valA = Interpreter.state.registers[Interpreter.operandD];
                                    int valB = Interpreter.state.registers[Interpreter.operandE];
                                    canvas.drawArc(rect.x, rect.y, rect.width, rect.height, valA, valB);
                                    break;
                                }
                                // Appends command 11, then sets cursor to the value stored at
                                // buffer[cursor].
                                case 19: {
                                    Canvas2 canvas;
                                    if ((canvas = (Canvas2) obj).position + 1 > canvas.capacity) {
                                        canvas.ensureCapacity(128);
                                    }
                                    canvas.buffer[canvas.position++] = 11;
                                    canvas.cursor = canvas.buffer[canvas.cursor];
                                    break;
                                }
                            }
                            break;
                        case 3:
                            switch (selector) {
                                case 1:
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    // Frame selector 2 takes no operands; the other selectors each
                                    // write one destination register.
                                    Interpreter.state.registers[Interpreter.operandB] = ((Frame) obj).getId();
                                    break;
                                case 2:
                                    ((Frame) obj).flush();
                                    break;
                                case 4: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Canvas2 canvas = ((Frame) obj).getCanvas();
                                    // Returns the canvas as its handle index, or 0 when there is
                                    // none.
                                    Interpreter.state.registers[Interpreter.operandB] = canvas == null ? 0 : canvas.index;
                                    break;
                                }
                                case 5:
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.state.registers[Interpreter.operandB] = ((Frame) obj).getFlags();
                                    break;
                            }
                            break;
                        case 4:
                            switch (selector) {
                                case 1: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Sprite sprite;
                                    Interpreter.state.registers[Interpreter.operandB] = (sprite = (Sprite) obj).width;
                                    break;
                                }
                                case 2: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Sprite sprite;
                                    Interpreter.state.registers[Interpreter.operandB] = (sprite = (Sprite) obj).height;
                                    break;
                                }
                            }
                            break;
                        case 5:
                            switch (selector) {
                                case 1:
                                    // Centres vertically on the rect in register C, with the flag
                                    // taken from register D tested against 0.
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Rect) obj).centerVertically((Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]], Interpreter.state.registers[Interpreter.operandD] != 0);
                                    break;
                                case 3:
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.state.registers[Interpreter.operandB] = ((Rect) obj).isEmpty() ? 1 : 0;
                                    break;
                                case 4: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Rect rect = (Rect) obj;
                                    int valA = Interpreter.state.registers[Interpreter.operandC];
                                    int valB = Interpreter.state.registers[Interpreter.operandD];
                                    int valACopy = valA;
                                    Rect rectCopy = rect;
                                    // A negative width or height leaves that side unchanged; for
                                    // example, arguments (-1, 20) set only the height to 20.
                                    if (valACopy >= 0) {
                                        rectCopy.width = valACopy;
                                    }
                                    if (valB >= 0) {
                                        rectCopy.height = valB;
                                    }
                                    break;
                                }
                                case 5: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    int[] regs = Interpreter.state.registers;
                                    int slot = Interpreter.operandB;
                                    Rect rect = (Rect) obj;
                                    Rect other = (Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]];
                                    Rect rectCopy = rect;
                                    // Writes 1 only when x, y, width and height all match.
                                    regs[slot] = (rect.x == other.x && rectCopy.y == other.y && rectCopy.width == other.width && rectCopy.height == other.height ? 1 : 0) != 0 ? 1 : 0;
                                    break;
                                }
                                case 6: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Rect rect = (Rect) obj;
                                    int valA = Interpreter.state.registers[Interpreter.operandC];
                                    int valB = Interpreter.state.registers[Interpreter.operandD];
                                    int valACopy = valA;
                                    Rect rectCopy = rect;
                                    // Grows the width by C and the height by D; negative values
                                    // shrink them.
                                    rect.height += valB;
                                    rectCopy.width += valACopy;
                                    break;
                                }
                                case 7: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Rect rect = (Rect) obj;
                                    Rect other = (Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]];
                                    boolean flag = Interpreter.state.registers[Interpreter.operandD] != 0;
                                    Rect otherCopy = other;
                                    Rect rectCopy = rect;
                                    // Centres on the other rect in both directions, using the same
                                    // flag for each.
                                    rect.centerHorizontally(otherCopy, flag);
                                    rectCopy.centerVertically(otherCopy, flag);
                                    break;
                                }
                                case 8: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    int[] regs = Interpreter.state.registers;
                                    int slot = Interpreter.operandB;
                                    Rect rect = (Rect) obj;
                                    int valA = Interpreter.state.registers[Interpreter.operandC];
                                    int valB = Interpreter.state.registers[Interpreter.operandD];
                                    int valACopy = valA;
                                    Rect rectCopy = rect;
                                    // Containment includes the edges: with x 10 and width 5,
                                    // points with x from 10 to 15 inclusive count.
                                    regs[slot] = (valACopy >= rectCopy.x && valACopy <= rectCopy.x + rectCopy.width && valB >= rectCopy.y && valB <= rectCopy.y + rectCopy.height ? 1 : 0) != 0 ? 1 : 0;
                                    break;
                                }
                                case 9: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Rect rect = (Rect) obj;
                                    int valA = Interpreter.state.registers[Interpreter.operandC];
                                    int valB = Interpreter.state.registers[Interpreter.operandD];
                                    int valACopy = valA;
                                    Rect rectCopy = rect;
                                    rect.x = valACopy;
                                    rectCopy.y = valB;
                                    break;
                                }
                                case 10: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Rect rect = (Rect) obj;
                                    // Builds a new Text such as [1,2,3,4] and stores its handle.
                                    Text text = new Text(new StringBuffer().append("[").append(rect.x).append(",").append(rect.y).append(",").append(rect.width).append(",").append(rect.height).append("]").toString());
                                    Interpreter.state.registers[Interpreter.operandB] = text.index;
                                    break;
                                }
                                case 12:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Rect) obj).copyFrom((Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]]);
                                    break;
                                case 13: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Rect rect = (Rect) obj;
                                    // Union here, and intersection in selector 17, write into this
                                    // rect, which is passed both as the result and as the first
                                    // input.
                                    Rect.union(rect, rect, (Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]]);
                                    break;
                                }
                                case 14:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Rect) obj).translate(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD]);
                                    break;
                                case 15:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandF = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Rect) obj).setBounds(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD], Interpreter.state.registers[Interpreter.operandE], Interpreter.state.registers[Interpreter.operandF]);
                                    break;
                                case 16:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Rect) obj).centerHorizontally((Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]], Interpreter.state.registers[Interpreter.operandD] != 0);
                                    break;
                                case 17: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Rect rect = (Rect) obj;
                                    Rect.intersection(rect, rect, (Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]]);
                                    break;
                                }
                            }
                            break;
                        case 7:
                            switch (selector) {
                                case 1: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    DataChunk chunk;
                                    byte[] bytes = (chunk = (DataChunk) obj).data;
                                    // Exposes the chunk's bytes as a one-dimensional byte array
                                    // typed by findIndex with kind 4, element 0 and dims 1.
                                    Interpreter.state.registers[Interpreter.operandB] = Interpreter.state.heap.allocObject(Interpreter.findIndex((byte) 4, (byte) 0, (byte) 1), bytes);
                                    break;
                                }
                                case 3: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    DataChunk chunk;
                                    Interpreter.state.registers[Interpreter.operandB] = (chunk = (DataChunk) obj).type;
                                    break;
                                }
                            }
                            break;
                        case 8:
                            switch (selector) {
                                case 1: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    // The same byte-array typing is used for a Text's bytes, and
                                    // selector 2 types a char array with kind 3.
                                    byte[] bytes = ((Text) obj).getBytes();
                                    Interpreter.state.registers[Interpreter.operandB] = Interpreter.state.heap.allocObject(Interpreter.findIndex((byte) 4, (byte) 0, (byte) 1), bytes);
                                    break;
                                }
                                case 2: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    char[] chars = ((Text) obj).toChars();
                                    Interpreter.state.registers[Interpreter.operandB] = Interpreter.state.heap.allocObject(Interpreter.findIndex((byte) 3, (byte) 0, (byte) 1), chars);
                                    break;
                                }
                                case 4:
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.state.registers[Interpreter.operandB] = ((Text) obj).length();
                                    break;
                                case 5: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    // Text operations that produce a new Text store its handle
                                    // index.
                                    Text text = ((Text) obj).substring(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD]);
                                    Interpreter.state.registers[Interpreter.operandB] = text.index;
                                    break;
                                }
                                case 6: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Text text = ((Text) obj).substring(Interpreter.state.registers[Interpreter.operandC]);
                                    Interpreter.state.registers[Interpreter.operandB] = text.index;
                                    break;
                                }
                                case 8:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    // The comparison result is stored as the int that compareTo
                                    // returns.
                                    Interpreter.state.registers[Interpreter.operandB] = ((Text) obj).compareTo((Text) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]]);
                                    break;
                                case 9:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Text) obj).append((Text) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]]);
                                    break;
                                case 12:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    // Searches for the Text in register C starting at the index in
                                    // register D; selector 23 does the same with a char.
                                    Interpreter.state.registers[Interpreter.operandB] = ((Text) obj).indexOf((Text) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]], Interpreter.state.registers[Interpreter.operandD]);
                                    break;
                                case 13:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.state.registers[Interpreter.operandB] = ((Text) obj).indexOf((char) Interpreter.state.registers[Interpreter.operandC]);
                                    break;
                                case 14: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Text text = ((Text) obj).replace((Text) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]], (Text) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandD]]);
                                    Interpreter.state.registers[Interpreter.operandB] = text.index;
                                    break;
                                }
                                case 16: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Text text = ((Text) obj).trim();
                                    Interpreter.state.registers[Interpreter.operandB] = text.index;
                                    break;
                                }
                                case 17:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.state.registers[Interpreter.operandB] = ((Text) obj).charAt(Interpreter.state.registers[Interpreter.operandC]);
                                    break;
                                case 18: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Text text = ((Text) obj).toUpperCase();
                                    Interpreter.state.registers[Interpreter.operandB] = text.index;
                                    break;
                                }
                                case 22: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Text text = ((Text) obj).toLowerCase();
                                    Interpreter.state.registers[Interpreter.operandB] = text.index;
                                    break;
                                }
                                case 23:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.state.registers[Interpreter.operandB] = ((Text) obj).indexOf((char) Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD]);
                                    break;
                            }
                            break;
                        // All of these kinds go through the Buffer API. Selectors 6 and 9 queue
                        // handlers that callFrame later runs.
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 16:
                        case 25:
                            switch (selector) {
                                case 1:
                                    ((Buffer) obj).start();
                                    break;
                                case 3:
                                    ((Buffer) obj).stop();
                                    break;
                                case 4:
                                    ((Buffer) obj).pause();
                                    break;
                                case 5:
                                    ((Buffer) obj).resume();
                                    break;
                                case 6: {
                                    Buffer buf = (Buffer) obj;
                                    // Selector 6 queues a virtual handler: a receiver register,
                                    // then a method selector byte. The method is resolved now,
                                    // against the receiver's class, not when the handler runs.
                                    int valA = Interpreter.state.registers[Interpreter.state.code[++Interpreter.pc] & 255];
                                    byte typeId = Interpreter.state.code[++Interpreter.pc];
                                    HandleRecord rec = Interpreter.state.findMethod(Interpreter.state.heap.arrayCells[valA].kind, typeId);
                                    // Storage is grown by grow(2) when it is missing or full,
                                    // before writing at index size.
                                    if (buf.ids == null || buf.ids.length == buf.size) {
                                        buf.grow(2);
                                    }
                                    buf.ids[buf.size] = valA;
                                    buf.methods[buf.size] = rec;
                                    buf.size++;
                                    break;
                                }
                                case 8:
                                    ((Buffer) obj).flush();
                                    break;
                                case 9: {
                                    Buffer buf = (Buffer) obj;
                                    // Selector 9 queues a static handler from raw class and slot
                                    // bytes, which are not registers. The handler's id is 0, which
                                    // tells callFrame not to fill register 0.
                                    int valA = Interpreter.state.code[++Interpreter.pc] & 255;
                                    int valB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    HandleRecord rec = Interpreter.state.getStaticMethod(valA, valB);
                                    if (buf.ids == null || buf.ids.length == buf.size) {
                                        buf.grow(2);
                                    }
                                    buf.ids[buf.size] = 0;
                                    buf.methods[buf.size] = rec;
                                    buf.size++;
                                    break;
                                }
                                case 10:
                                    ((Buffer) obj).reset();
                                    break;
                                case 11:
                                    ((Buffer) obj).close();
                                    break;
                            }
                            break;
                        case 15:
                            switch (selector) {
                                case 1:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((PausableTimer) obj).addDelay(Interpreter.state.registers[Interpreter.operandC]);
                                    break;
                                case 2:
                                    ((PausableTimer) obj).restart();
                                    break;
                                case 3:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((PausableTimer) obj).schedule(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD] != 0);
                                    break;
                                case 4:
                                    ((PausableTimer) obj).resume();
                                    break;
                                case 5: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    int[] regs = Interpreter.state.registers;
                                    int slot = Interpreter.operandB;
                                    PausableTimer timer = (PausableTimer) obj;
                                    // Elapsed milliseconds: the current time minus
                                    // GameEngine.startTime minus the timer's startTime, truncated
                                    // to int.
                                    regs[slot] = (int) (System.currentTimeMillis() - GameEngine.startTime - timer.startTime);
                                    break;
                                }
                                case 6: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    PausableTimer timer;
                                    Interpreter.state.registers[Interpreter.operandB] = (timer = (PausableTimer) obj).repeating ? 1 : 0;
                                    break;
                                }
                                case 7:
                                    ((PausableTimer) obj).destroy();
                                    break;
                                case 8: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    PausableTimer timer;
                                    Interpreter.state.registers[Interpreter.operandB] = (timer = (PausableTimer) obj).duration;
                                    break;
                                }
                                case 9:
                                    ((PausableTimer) obj).cancel();
                                    break;
                                case 12: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    PausableTimer timer;
                                    Interpreter.state.registers[Interpreter.operandB] = (timer = (PausableTimer) obj).running ? 1 : 0;
                                    break;
                                }
                                case 13: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    PausableTimer timer;
                                    Interpreter.state.registers[Interpreter.operandB] = (timer = (PausableTimer) obj).remaining;
                                    break;
                                }
                                case 14:
                                    ((PausableTimer) obj).pause();
                                    break;
                            }
                            break;
                        case 17:
                            switch (selector) {
                                case 1:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((MultiTapInput) obj).setLevel(Interpreter.state.registers[Interpreter.operandC]);
                                    break;
                            }
                            break;
                        case 18:
                            switch (selector) {
                                case 1:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Animation) obj).play(Interpreter.state.registers[Interpreter.operandC], (Canvas2) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandD]]);
                                    break;
                                case 2:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandE = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((Animation) obj).playWithClip(Interpreter.state.registers[Interpreter.operandC], (Canvas2) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandD]], (Rect) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandE]]);
                                    break;
                                case 3: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    // Returns the bounds rect as its handle index, or 0 for null.
                                    Rect rect = ((Animation) obj).getBounds(Interpreter.state.registers[Interpreter.operandC], Interpreter.state.registers[Interpreter.operandD]);
                                    Interpreter.state.registers[Interpreter.operandB] = rect == null ? 0 : (int) ((Handle) rect).index;
                                    break;
                                }
                            }
                            break;
                        case 19: {
                            int[] regs;
                            int destReg;
                            int value;
                            switch (selector) {
                                case 1: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    byte[] bytes = ((RecordStoreSlot) obj).read();
                                    regs = Interpreter.state.registers;
                                    destReg = Interpreter.operandB;
                                    // A read returns a new byte array handle typed with kind 4,
                                    // element 0 and dims 1.
                                    value = Interpreter.state.heap.allocObject(Interpreter.findIndex((byte) 4, (byte) 0, (byte) 1), bytes);
                                    break;
                                }
                                case 3:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    regs = Interpreter.state.registers;
                                    destReg = Interpreter.operandB;
                                    // The write result is stored as 1 or 0.
                                    value = ((RecordStoreSlot) obj).write((byte[]) Interpreter.state.objects[Interpreter.state.registers[Interpreter.operandC]]) ? 1 : 0;
                                    break;
                                default:
                                    // An unknown selector leaves methodSwitch before the shared
                                    // store below, so the register is not written.
                                    break methodSwitch;
                            }
                            regs[destReg] = value;
                            break;
                        }
                        case 20:
                            switch (selector) {
                                case 1: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Timestamp stamp;
                                    // Each selector reads one field of the stamp's calendar by a
                                    // fixed field code. Only selector 1 adjusts the value, adding
                                    // 1.
                                    Interpreter.state.registers[Interpreter.operandB] = (stamp = (Timestamp) obj).calendar.get(2) + 1;
                                    break;
                                }
                                case 2: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Timestamp stamp;
                                    Interpreter.state.registers[Interpreter.operandB] = (stamp = (Timestamp) obj).calendar.get(13);
                                    break;
                                }
                                case 3: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Timestamp stamp;
                                    Interpreter.state.registers[Interpreter.operandB] = (stamp = (Timestamp) obj).calendar.get(5);
                                    break;
                                }
                                case 5: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Timestamp stamp;
                                    Interpreter.state.registers[Interpreter.operandB] = (stamp = (Timestamp) obj).calendar.get(10);
                                    break;
                                }
                                case 6: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Timestamp stamp;
                                    Interpreter.state.registers[Interpreter.operandB] = (stamp = (Timestamp) obj).calendar.get(1);
                                    break;
                                }
                                case 9: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Timestamp stamp;
                                    Interpreter.state.registers[Interpreter.operandB] = (stamp = (Timestamp) obj).calendar.get(12);
                                    break;
                                }
                            }
                            break;
                        case 21:
                            switch (selector) {
                                case 1: {
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    int[] regs = Interpreter.state.registers;
                                    int slot = Interpreter.operandB;
                                    RandomHolder holder = (RandomHolder) obj;
                                    int bound = Interpreter.state.registers[Interpreter.operandC];
                                    RandomHolder holderCopy = holder;
                                    // Clearing the sign bit before % gives a result from 0 to
                                    // bound-1 for a positive bound. For example, nextInt -7
                                    // becomes 2147483641, and % 10 gives 1. A bound of 0 throws
                                    // ArithmeticException.
                                    regs[slot] = (holder.random.nextInt() & Integer.MAX_VALUE) % bound;
                                    break;
                                }
                                case 3: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    RandomHolder holder;
                                    // The raw nextInt value is stored, so it may be negative.
                                    Interpreter.state.registers[Interpreter.operandB] = (holder = (RandomHolder) obj).random.nextInt();
                                    break;
                                }
                            }
                            break;
                        case 24:
                            switch (selector) {
                                case 1:
                                    Interpreter.operandC = Interpreter.state.code[++Interpreter.pc] & 255;
                                    Interpreter.operandD = Interpreter.state.code[++Interpreter.pc] & 255;
                                    ((SmsSender) obj).send((Text) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandC]], (Text) Interpreter.state.refs[Interpreter.state.registers[Interpreter.operandD]]);
                                    break;
                                case 2:
                                    ((SmsSender) obj).dispose();
                                    break;
                                case 3: {
                                    Interpreter.operandB = Interpreter.state.code[++Interpreter.pc] & 255;
                                    // The reporter is stored as its handle index, or 0 when there
                                    // is none.
                                    MessagePacket reporter = ((SmsSender) obj).getResultReporter();
                                    Interpreter.state.registers[Interpreter.operandB] = reporter == null ? 0 : reporter.index;
                                    break;
                                }
                            }
                            break;
                    }
                    // Copies pc, which now points past the consumed operand bytes, back to ip.
                    Interpreter.state.ip = Interpreter.pc;
                    break;
                }
                // Delegates to Interpreter.execute with the next two bytes. Java evaluates
                // arguments left to right, so the first byte becomes the first argument.
                case 86:
                    Interpreter.execute(code[++ip] & 255, code[++ip] & 255);
                    break;
                // Checked cast between native types. It passes for 0, for an exact cell-kind
                // match, or for compatibility in either direction via Interpreter.isCompatible,
                // and otherwise throws ClassCastException.
                case 87: {
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    byte typeId = code[++ip];
                    byte kind = heap.handleCells[registers[srcReg]].kind;
                    if (registers[srcReg] != 0 && typeId != kind && !Interpreter.isCompatible(typeId, kind) && !Interpreter.isCompatible(kind, typeId)) {
                        throw new ClassCastException();
                    }
                    registers[dstReg] = registers[srcReg];
                    break;
                }
                // instanceof for native types, writing 1 or 0. Only handle-kind sources can pass.
                case 88: {
                    dstReg = code[++ip] & 255;
                    srcReg = code[++ip] & 255;
                    byte typeId = code[++ip];
                    registers[dstReg] = 0;
                    if (kinds[srcReg] == 48) {
                        int handle = registers[srcReg];
                        // A wrapper (cell kind 0) passes when it wraps a handle (ArrayRef kind 48)
                        // whose type is compatible.
                        if (handle != 0 && heap.handleCells[handle].kind == 0) {
                            if (((ArrayRef) refs[handle & 65535]).kind == 48 && Interpreter.isCompatible(((ArrayRef) refs[handle & 65535]).type, typeId)) {
                                registers[dstReg] = 1;
                                break;
                            } else {
                                break;
                            }
                        } else {
                            // Any other handle passes when its cell kind equals the type or is
                            // compatible with it.
                            if (heap.handleCells[handle].kind == typeId) {
                                registers[dstReg] = 1;
                                break;
                            } else if (Interpreter.isCompatible(heap.handleCells[handle].kind, typeId)) {
                                registers[dstReg] = 1;
                                break;
                            } else {
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                }
                // Entry header. One 16-bit word is skipped, then come the layout label for the
                // loader's own registers and the main class and method indexes. A record is then
                // built for the code that follows, so relative jumps and the register file work
                // before any call.
                case 90: {
                    ip += 2;
                    ip += 2;
                    int codeRef = readShort(ip);
                    mainClass = code[++ip] & 255;
                    mainMethod = code[++ip] & 255;
                    method = new HandleRecord();
                    // offset is the byte right after the header, so jump targets in the loader
                    // code count from there.
                    method.offset = ip + 1;
                    method.codeBlock = (short) codeIndex;
                    method.layout = layouts[codeRef];
                    kinds = layouts[codeRef];
                    // The loader's registers all start at 0 and follow the layout named in the
                    // header.
                    registers = new int[kinds.length];
                    break;
                }
                // End of loading. The loader block is dropped from codes, and run returns true.
                case 91:
                    codes[codeIndex] = null;
                    return true;
                // Constant pool: a 16-bit length followed by that many bytes, which are copied out
                // and skipped. For example, length 10 copies code[ip+1] through code[ip+10] and
                // leaves ip on the last of them.
                case 100: {
                    int len = readShort(ip += 2);
                    constantPool = new byte[len];
                    System.arraycopy(code, ip + 1, constantPool, 0, len);
                    ip += len;
                    break;
                }
                // Load immediate, sized by the destination register's kind. An int reads 4
                // big-endian bytes, a boolean 1, a char 2 zero-extended, a short 2 sign-extended,
                // and a byte 1 sign-extended. The bytes FF FE give 65534 for a char register and
                // -2 for a short. Any other kind reads no bytes, so the bytecode must match the
                // layout.
                case 102:
                    dstReg = code[++ip] & 255;
                    operand = kinds[dstReg];
                    switch (operand) {
                        case 1: {
                            ip += 4;
                            // The top byte is not masked because its extra sign bits are shifted
                            // out of the int.
                            registers[dstReg] = code[ip - 3] << 24 | (code[ip - 2] & 255) << 16 | (code[ip - 1] & 255) << 8 | code[ip] & 255;
                            break;
                        }
                        case 2:
                            registers[dstReg] = code[++ip] != 0 ? 1 : 0;
                            break;
                        case 3:
                        case 5:
                            registers[dstReg] = operand == 5 ? (short) readShort(ip += 2) : readShort(ip += 2);
                            break;
                        case 4:
                            registers[dstReg] = code[++ip];
                            break;
                    }
                    break;
                // Constant load. One byte is skipped, then a 16-bit pool index and the destination
                // register follow. The pool byte at that index is a tag. Tag 48 reads a string
                // starting after the tag, and tag 64 reads an array whose type id is the next byte
                // and whose data follows; any other tag writes nothing.
                case 103: {
                    ip++;
                    ip += 2;
                    int constIdx = readShort(ip);
                    int regIdx = code[++ip] & 255;
                    byte tag;
                    switch (tag = constantPool[constIdx]) {
                        case 48:
                            Interpreter.readString(registers, regIdx, constantPool, ++constIdx);
                            break;
                        case 64: {
                            // The array's type id is one unsigned byte after the tag, and the
                            // count and elements start two bytes past the tag.
                            readConstants(registers, regIdx, constantPool[constIdx + 1] & 255, constIdx + 2);
                            break;
                        }
                    }
                    break;
                }
                // Any unhandled opcode prints ip and the frame stack, then throws
                // NullPointerException to stop execution.
                default:
                    System.out.println(new StringBuffer().append("HOUSTON, we have a problem: instruction not implemented at ip ").append(ip).toString());
                    dumpCrash();
                    throw new NullPointerException();
            }
        }
    }

    /**
     * Looks up a virtual method by selector, starting at class typeId and moving up through
     * superclasses, so a subclass override wins. Within one class, the last entry with that
     * selector wins because the scan runs backwards. It returns null once the walk reaches class 0
     * without a match. For example, with B extends A and both defining selector 7, a B object
     * resolves to B's record.
     */
    public final HandleRecord findMethod(byte typeId, byte selector) {
        HandleRecord found = null;
        DataHolder side;
        while (typeId != 0) {
            for (int i = (side = classes[typeId & 255]).virtualMethodCount - 1; i >= 0; i--) {
                if (side.virtualMethods[i].selector == selector) {
                    found = side.virtualMethods[i];
                    break;
                }
            }
            if (found != null) {
                return found;
            }
            // Moves to the superclass. The root placeholder's id 0 ends the loop.
            typeId = side.superId;
        }
        return null;
    }

    /**
     * Returns the static method at the given class index and slot. A missing slot returns null,
     * and an index outside either table throws.
     */
    public final HandleRecord getStaticMethod(int classIndex, int methodIndex) {
        return classes[classIndex].staticMethods[methodIndex];
    }

    // Saves the current frame on the stack and switches execution to the given method.
    public final void enter(int[] newRegs, HandleRecord newMethod) {
        // When every slot is in use, grows the stack by 32 Cells. The saved Cells are copied over
        // and the new slots filled, so every index below the length holds a Cell.
        if (frameCount == frames.length) {
            int newLen;
            Cell[] grown = new Cell[newLen = frameCount + 32];
            for (int i = frameCount - 1; i >= 0; i--) {
                grown[i] = frames[i];
            }
            for (int i = newLen - 1; i >= frameCount; i--) {
                grown[i] = new Cell();
            }
            frames = grown;
        }
        // The caller's state goes into the next free Cell. ip is saved on the last byte of the
        // call instruction, which is where opcode 9 looks for the result register byte.
        Cell cell = frames[frameCount];
        cell.method = method;
        cell.kinds = kinds;
        cell.registers = registers;
        cell.ip = ip;
        frameCount++;
        method = newMethod;
        // The callee uses the passed array itself as its register file. callFrame's placeholder
        // call passes null.
        registers = newRegs;
        kinds = newMethod.layout;
        codeId = newMethod.codeBlock;
        code = codes[codeId];
        // ip is set one below the entry point because run pre-increments before each fetch.
        ip = newMethod.offset - 1;
    }

    // Runs every queued handler of the buffer in a nested interpreter loop, then restores the caller frame.
    public final void callFrame(Buffer buffer) {
        // Pushes the caller's frame and switches to a placeholder record, so ip becomes the
        // placeholder's offset minus one. Each handler's frame saves that ip. When it is negative,
        // the handler's final return (opcode 9 or 10) ends the nested run, and dumpCrash reports
        // an offset-0 placeholder as an event invocation.
        enter(null, new HandleRecord());
        for (int i = 0; i < buffer.size; i++) {
            HandleRecord rec = buffer.methods[i];
            int id = buffer.ids[i];
            int[] args = new int[rec.layout.length];
            // Queued static handlers have id 0 and leave register 0 at 0; virtual handlers get
            // their receiver there.
            if (id != 0) {
                args[0] = id;
            }
            // The buffer's first count values are copied into the callee registers named by
            // argRegisters. Each queued method therefore needs at least count argument entries, or
            // this loop throws.
            for (int k = buffer.count - 1; k >= 0; k--) {
                args[rec.argRegisters[k]] = buffer.values[k];
            }
            enter(args, rec);
            running = false;
            // run reloads the block from method.codeBlock and starts at ip, which enter set to the
            // handler's offset minus one.
            run(method.codeBlock, ip);
            running = true;
        }
        // After the last handler, pops the frame pushed at the start and restores the caller in
        // the same way the return opcodes do.
        frameCount--;
        ip = frames[frameCount].ip;
        codeId = frames[frameCount].method.codeBlock;
        code = codes[codeId];
        registers = frames[frameCount].registers;
        kinds = frames[frameCount].kinds;
        method = frames[frameCount].method;
        frames[frameCount].clear();
    }

    /**
     * Checks whether class sub equals class sup or inherits from it, by walking sub's superclass
     * chain. Any class counts as a subtype of the root (classId 0), and the walk returns false
     * when it reaches the root. For example, with sub 5 whose super is 3, and sup 3: 5 differs, so
     * the walk moves to 3, which matches, giving true.
     */
    public final boolean isSubtype(byte sub, byte sup) {
        byte targetKind;
        boolean matched = (targetKind = classes[sup & 255].classId) == 0;
        while (true) {
            boolean result = matched;
            if (result || classes[sub & 255].classId == 0) {
                return result;
            }
            // Classes are compared by classId. Because opcode 5 stores each class at its own id,
            // this matches comparing indexes.
            if (classes[sub & 255].classId == targetKind) {
                matched = true;
            } else {
                sub = classes[sub & 255].superId;
            }
        }
    }

    /**
     * Two array types are castable when they have the same dimension count and element kind and
     * their elements are related: class elements by isSubtype(from, to), handle elements by
     * Interpreter.isCompatible. Primitive element kinds return false even when the types are
     * equal, so callers check for identical type ids first, as opcode 57 does.
     */
    public final boolean isCastable(byte fromType, byte toType) {
        if (typeInfos[fromType & 255].dims == typeInfos[toType & 255].dims
                && typeInfos[fromType & 255].kind == typeInfos[toType & 255].kind) {
            byte toElem = typeInfos[toType & 255].elementType;
            byte fromElem = typeInfos[fromType & 255].elementType;
            if (typeInfos[fromType & 255].kind == 16) {
                return isSubtype(fromElem, toElem);
            }
            if (typeInfos[fromType & 255].kind == 48) {
                return Interpreter.isCompatible(fromElem, toElem);
            }
            return false;
        }
        return false;
    }

    /**
     * Decodes one array constant from the pool at pos into regs[dst] and returns the position
     * after its data. The data is a 16-bit count followed by the elements. An array with more than
     * one dimension recurses once per element, using the type with one fewer dimension. For
     * example, int[][] {{1,2},{3}} is stored as count 2, then count 2 with eight bytes, then count
     * 1 with four bytes.
     */
    private int readConstants(int[] regs, int dst, int type, int pos) {
        int count = (constantPool[pos] & 255) << 8 | constantPool[pos + 1] & 255;
        pos += 2;
        if (typeInfos[type].dims > 1) {
            regs[dst] = heap.allocObject((byte) type, new int[count]);
            int elemType;
            // Finds the type id with the same kind and element type and one fewer dimension, by a
            // linear search over the type table.
            for (elemType = 0; elemType < typeInfos.length
                    && (typeInfos[elemType].kind != typeInfos[type].kind || typeInfos[elemType].elementType != typeInfos[type].elementType || typeInfos[elemType].dims != typeInfos[type].dims - 1); elemType++) {
            }
            int[] inner = (int[]) objects[regs[dst]];
            for (int i = 0; i < count; i++) {
                // Each inner array's handle goes straight into the outer int array, and pos moves
                // on past that inner array's data.
                pos = readConstants(inner, i, elemType, pos);
            }
        } else {
            switch (typeInfos[type].kind) {
                case 1: {
                    regs[dst] = heap.allocObject((byte) type, new int[count]);
                    int[] inner = (int[]) objects[regs[dst]];
                    for (int i = 0; i < count; i++) {
                        // Each int is four big-endian bytes; chars and shorts below take two
                        // bytes, booleans and bytes one.
                        inner[i] = (constantPool[pos] & 255) << 24 | (constantPool[pos + 1] & 255) << 16 | ((constantPool[pos + 2] & 255) << 8 | constantPool[pos + 3] & 255);
                        pos += 4;
                    }
                    break;
                }
                case 2: {
                    regs[dst] = heap.allocObject((byte) type, new boolean[count]);
                    boolean[] flags = (boolean[]) objects[regs[dst]];
                    for (int i = 0; i < count; i++) {
                        flags[i] = constantPool[pos++] != 0;
                    }
                    break;
                }
                case 3: {
                    regs[dst] = heap.allocObject((byte) type, new char[count]);
                    char[] chars = (char[]) objects[regs[dst]];
                    for (int i = 0; i < count; i++) {
                        chars[i] = (char) ((constantPool[pos] & 255) << 8 | constantPool[pos + 1] & 255);
                        pos += 2;
                    }
                    break;
                }
                case 4: {
                    regs[dst] = heap.allocObject((byte) type, new byte[count]);
                    byte[] bytes = (byte[]) objects[regs[dst]];
                    for (int i = 0; i < count; i++) {
                        bytes[i] = constantPool[pos++];
                    }
                    break;
                }
                case 5: {
                    regs[dst] = heap.allocObject((byte) type, new short[count]);
                    short[] shorts = (short[]) objects[regs[dst]];
                    for (int i = 0; i < count; i++) {
                        shorts[i] = (short) ((constantPool[pos] & 255) << 8 | constantPool[pos + 1] & 255);
                        pos += 2;
                    }
                    break;
                }
                case 48: {
                    regs[dst] = heap.allocObject((byte) type, new int[count]);
                    int[] inner = (int[]) objects[regs[dst]];
                    for (int i = 0; i < count; i++) {
                        // Each string element is a 16-bit pool offset pointing at its tag byte;
                        // readString starts one byte past it, as in opcode 103. pos advances by
                        // only two per element because the text itself lives elsewhere in the
                        // pool.
                        int strOffset = (constantPool[pos] & 255) << 8 | constantPool[pos + 1] & 255;
                        pos += 2;
                        Interpreter.readString(inner, i, constantPool, ++strOffset);
                    }
                    break;
                }
            }
        }
        // An unhandled element kind allocates nothing and returns the position just past the
        // count.
        return pos;
    }

    /**
     * Reads a big-endian unsigned 16-bit value whose low byte is at index. Callers first advance
     * ip by 2, which leaves ip on that low byte; for example, the bytes 01 2C give 300.
     */
    private int readShort(int index) {
        return (code[index - 1] & 255) << 8 | code[index] & 255;
    }

    /**
     * Prints the running method and then every saved frame, from the innermost outward. A frame
     * whose method offset is 0 is printed as an event invocation.
     */
    public final void dumpCrash() {
        System.out.println("VM Crash:");
        if (method != null) System.out.println(new StringBuffer().append("\tmethod: ").append(method.codeBlock).append(" # ").append(method.offset).append("; ip = ").append(ip).toString());
        for (int i = frameCount - 1; i >= 0; i--) {
            if (frames[i].method.offset == 0) {
                System.out.println("\tevent invocation");
            } else {
                System.out.println(new StringBuffer().append("\tmethod: ").append(frames[i].method.codeBlock).append(" # ").append(frames[i].method.offset).append("; ip = ").append(frames[i].ip).toString());
            }
        }
    }
}
