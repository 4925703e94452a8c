/*
 * Gives the bytecode VM in state its native side: mark walks native handles for the collector,
 * isCompatible and findIndex answer type questions, storeField writes native object fields, and
 * execute runs native static calls. execute reads its operands from the code after state.ip
 * through the static pc cursor, so the operand helpers are valid only during a call to it, and ip
 * is written back when the call ends.
 */
package unnamed;

// Helpers of the VM: operand scratch of ops 80, 85 and 86, native class rules,
// the collector's marking of native handles, and the native static calls (op 86)
public final class Interpreter {
    /**
     * Read by mark, findIndex, storeField and execute, so it must be set before any of them runs.
     */
    public static BytecodeVm state;
    /**
     * Cursor into state.code during execute; each operand helper advances it before reading.
     */
    public static int pc;
    public static int operandB;
    public static int operandC;
    public static int operandD;
    public static int operandE;
    public static int operandF;
    public static int operandG;
    public static int operandH;

    // Marks a native handle reachable, with the handles and cells it holds
    public static void mark(Object o) {
        if (o == null) return;
        HandleTable ht = state.heap;
        RecordEntry entry = ht.handleCells[((Handle) o).index];
        // A mark of -1 means already visited; setting it before recursing stops cycles and repeat
        // visits.
        if (entry.mark == -1) return;
        entry.mark = -1;
        // The target's cell is marked without walking what the target holds.
        if (entry.target != null) ht.handleCells[entry.target.index].mark = -1;
        int i;
        // The tests run in order, so an object matching an earlier type never reaches a later
        // branch.
        if (o instanceof MultiTapInput) {
            MultiTapInput layer = (MultiTapInput) o;
            mark(layer.buffer);
            mark(layer.listener);
            mark(layer.handler);
            mark(layer.bounds);
            for (i = 0; i < layer.history.size; i++) mark(layer.history.get(i));
        } else if (o instanceof Buffer) {
            Buffer buffer = (Buffer) o;
            // ids hold the handler array handles; held events and the values of this occurrence
            // are marked too.
            for (i = 0; i < buffer.size; i++) ht.markArray(buffer.ids[i]);
            for (i = 0; buffer.held != null && i < buffer.held.size; i++) mark(buffer.held.get(i));
            for (i = 0; i < buffer.count && i < buffer.argTypes.length; i++) {
                // argTypes says how to read each value: 16 an array, 48 a native handle with its
                // index in the low 16 bits, 64 an object; other types hold no reference.
                if (buffer.argTypes[i] == 16) ht.markArray(buffer.values[i]);
                else if (buffer.argTypes[i] == 48) mark(ht.handles[buffer.values[i] & 65535]);
                else if (buffer.argTypes[i] == 64) ht.markObject(buffer.values[i]);
            }
            // These owners are reached only for objects that are also Buffers.
            if (o instanceof ObjectValue) {
                mark(((ObjectValue) o).owner);
                mark(((ObjectValue) o).target);
            } else if (o instanceof ValueRef) {
                mark(((ValueRef) o).owner);
            } else if (o instanceof ReplyPacket) {
                mark(((ReplyPacket) o).owner);
            }
        } else if (o instanceof PausableTimer) {
            PausableTimer timer = (PausableTimer) o;
            mark(timer.callback);
            for (i = 0; i < timer.queue.size; i++) mark(timer.queue.get(i));
        } else if (o instanceof Canvas2) {
            Canvas2 canvas = (Canvas2) o;
            mark(canvas.clip);
            // Marks everything the recorded commands draw, so it stays reachable until the list is
            // reset.
            for (i = canvas.objects.size() - 1; i >= 0; i--) mark(canvas.objects.elementAt(i));
        } else if (o instanceof Frame) {
            mark(((Frame) o).getCanvas());
            mark(((Frame) o).sprite);
        } else if (o instanceof Animation) {
            Object[] resources = ((Animation) o).resources;
            for (i = 0; resources != null && i < resources.length; i++) mark(resources[i]);
        } else if (o instanceof CharFont) {
            mark(((CharFont) o).glyphSource);
        } else if (o instanceof ArrayRef) {
            ArrayRef ref = (ArrayRef) o;
            if (ref.kind == 16) ht.markArray(ref.handle);
            else if (ref.kind == 48) mark(ht.handles[ref.handle]);
            else if (ref.kind == 64) ht.markObject(ref.handle);
        } else if (o instanceof SmsSender) {
            mark(((SmsSender) o).resultReporter);
            mark(((SmsSender) o).timeout);
        } else if (o instanceof Array) {
            // All pool items stay reachable through the pool's handle.
            for (i = 0; Array.items != null && i < Array.items.length; i++) mark(Array.items[i]);
        }
    }

    // Native class assignability: Buffer (11) is the base of 12, 13, 14, 16 and 25, Token (6) of 4 and 18
    public static boolean isCompatible(byte kind, byte base) {
        // One way only: isCompatible(14, 11) is true, as Font2 has kind 14 and extends Buffer, but
        // isCompatible(11, 14) is false.
        if (kind == base) return true;
        if (base == 11) return kind == 12 || kind == 13 || kind == 14 || kind == 16 || kind == 25;
        return base == 6 && (kind == 4 || kind == 18);
    }

    // Index of a type in vm.typeInfos, added when the program did not declare it
    public static byte findIndex(byte kind, byte elementType, byte dims) {
        TypeRef[] types = state.typeInfos;
        int i;
        // A linear search in which slot 0 is never matched.
        for (i = 1; i < types.length; i++) {
            if (types[i] != null && types[i].kind == kind && types[i].elementType == elementType && types[i].dims == dims) return (byte) i;
        }
        // With no match the table grows by one and the new type's index is the old length: a table
        // of 10 returns 10.
        TypeRef[] grown = new TypeRef[types.length + 1];
        System.arraycopy(types, 0, grown, 0, types.length);
        TypeRef type = new TypeRef();
        type.kind = kind;
        type.elementType = elementType;
        type.dims = dims;
        grown[types.length] = type;
        state.typeInfos = grown;
        return (byte) types.length;
    }

    // A u16 length and that many bytes at pos become a Text
    public static void readString(int[] regs, int i, byte[] pool, int pos) {
        // Big-endian: bytes 0x01 0x02 give 258.
        int length = (pool[pos] & 255) << 8 | pool[pos + 1] & 255;
        // The register receives the new Text's handle index.
        regs[i] = new Text(pool, pos + 2, length).index;
    }

    // Op 82: writes the fields that op 81 reads
    public static void storeField(int objReg, int fieldId, int srcReg) {
        int[] regs = state.registers;
        Object obj = state.refs[regs[objReg]];
        int value = regs[srcReg];
        // Handle fields are set only from registers of kind 48, whose low 16 bits index refs;
        // other sources give null.
        Object ref = state.kinds[srcReg] == 48 ? state.refs[value & 65535] : null;
        int i;
        // The dispatch uses the kind in the object's handle cell; unknown kinds and field ids are
        // ignored.
        switch (state.heap.handleCells[regs[objReg]].kind) {
            case 1:
                if (fieldId == 1) ((CharFont) obj).spaceWidth = value;
                else if (fieldId == 2) ((CharFont) obj).letterSpacing = value;
                break;
            case 5: {
                Rect rect = (Rect) obj;
                // Field ids 1-4 are width, y, x and height, in that order.
                if (fieldId == 1) rect.width = value;
                else if (fieldId == 2) rect.y = value;
                else if (fieldId == 3) rect.x = value;
                else if (fieldId == 4) rect.height = value;
                break;
            }
            case 13:
                if (fieldId == 1) ((ObjectValue) obj).target = (Rect) ref;
                else if (fieldId == 2) ((ObjectValue) obj).owner = (MultiTapInput) ref;
                break;
            case 15:
                if (fieldId == 1) ((PausableTimer) obj).callback = (ReplyPacket) ref;
                break;
            case 17: {
                MultiTapInput layer = (MultiTapInput) obj;
                switch (fieldId) {
                    case 1: layer.shown = value != 0; break;
                    case 2: layer.color = value; break;
                    case 3: layer.setLevel(value); break;
                    case 4: layer.bounds = (Rect) ref; break;
                    case 5: layer.buffer = (Canvas2) ref; break;
                    case 6: layer.inputMode = value; break;
                    case 7: layer.listener = (ObjectValue) ref; break;
                    case 8: layer.handler = (ValueRef) ref; break;
                }
                break;
            }
            case 18: {
                Animation animation = (Animation) obj;
                // The value is the object index of an int array whose elements are further object
                // indexes; 0 stands for null.
                int[] outer = value == 0 ? null : (int[]) state.objects[value];
                if (fieldId == 1) {
                    animation.sequences = outer == null ? null : new short[outer.length][];
                    for (i = 0; outer != null && i < outer.length; i++) animation.sequences[i] = (short[]) state.objects[outer[i]];
                } else if (fieldId == 2) {
                    animation.resources = outer == null ? null : new Object[outer.length];
                    for (i = 0; outer != null && i < outer.length; i++) {
                        // Each resource element indexes an ArrayRef, whose handle indexes the
                        // resource itself.
                        ArrayRef box = (ArrayRef) state.refs[outer[i]];
                        animation.resources[i] = box == null ? null : state.refs[box.handle];
                    }
                } else if (fieldId == 3) {
                    animation.commands = (short[]) state.objects[value];
                }
                break;
            }
        }
    }

    private static int operand() {
        // Reads the next code byte, unsigned, as a register number and returns that register, so
        // calls must follow operand order.
        return state.registers[state.code[++pc] & 255];
    }

    private static Object refOperand() {
        return state.refs[state.registers[state.code[++pc] & 255]];
    }

    private static byte[] bytesOperand() {
        return (byte[]) state.objects[state.registers[state.code[++pc] & 255]];
    }

    private static void result(int value) {
        // Writes the next register named in the code.
        state.registers[state.code[++pc] & 255] = value;
    }

    private static void result(Object handle) {
        // A null handle is written as 0.
        result(handle == null ? 0 : ((Handle) handle).index);
    }

    // Op 86: the native static calls; arguments are registers, the result register comes last
    public static void execute(int classId, int selector) {
        // The key is classId * 256 + selector: class 9, selector 3 is 2307. Java evaluates
        // arguments left to right, so the order of the operand calls in each case is the order of
        // the operands in the code.
        BytecodeVm vm = state;
        pc = vm.ip;
        switch (classId * 256 + selector) {
            case 1 * 256 + 1: {
                byte[] data = bytesOperand();
                result(PngDecoder.decodeFont(data, 0, data.length, operand()));
                break;
            }
            case 3 * 256 + 1: {
                byte[] data = bytesOperand();
                result(new Frame(PngDecoder.buildImage(data, 0, data.length, operand())));
                break;
            }
            case 4 * 256 + 1: {
                Frame frame = (Frame) refOperand();
                byte[] data = bytesOperand();
                byte[][] blocks = PngDecoder.readBlocks(data, 0, data.length);
                int block = operand();
                // A missing block table gives a sprite with no block.
                result(new Sprite(frame.getImage(), blocks == null ? null : blocks[block]));
                break;
            }
            case 9 * 256 + 1:
                // BitUtil.toBytes turns the value into bytes, which are wrapped in an array object
                // whose type findIndex finds or adds.
                result(state.heap.allocObject(findIndex((byte) 4, (byte) 0, (byte) 1), BitUtil.toBytes(operand())));
                break;
            case 9 * 256 + 2: {
                byte[] data = bytesOperand();
                result(BitUtil.readInt(data, operand(), true));
                break;
            }
            case 9 * 256 + 3: {
                int count = operand();
                byte[] data = bytesOperand();
                result(BitUtil.readBits(count, data, operand()));
                break;
            }
            case 9 * 256 + 4: {
                int value = operand();
                int count = operand();
                byte[] data = bytesOperand();
                BitUtil.writeBits(value, count, data, operand());
                break;
            }
            case 9 * 256 + 5:
                result(BitUtil.openUrl((Text) refOperand()));
                break;
            case 10 * 256 + 1:
                GameEngine.requestStop();
                break;
            case 10 * 256 + 2:
                GameEngine.setCurrentScreen(operand());
                break;
            case 10 * 256 + 3: {
                PausableTimer[] timers = GameEngine.getTimersOfScreen(operand());
                int[] indexes = null;
                for (int i = 0; timers != null && i < timers.length; i++) {
                    // An absent or empty timer list leaves indexes null.
                    if (indexes == null) indexes = new int[timers.length];
                    indexes[i] = timers[i].index;
                }
                result(state.heap.allocObject(findIndex((byte) 48, (byte) 15, (byte) 1), indexes));
                break;
            }
            case 10 * 256 + 4:
                GameEngine.run();
                break;
            case 10 * 256 + 5:
                result(GameEngine.createLayer((Rect) refOperand()));
                break;
            case 10 * 256 + 6:
                GameEngine.removeLayer((MultiTapInput) refOperand());
                break;
            case 10 * 256 + 7:
                GameEngine.removeByTag(operand());
                break;
            case 18 * 256 + 1: {
                byte[] data = bytesOperand();
                result(new Animation(data, operand()));
                break;
            }
            case 18 * 256 + 2:
                result(Animation.copy((Animation) refOperand()));
                break;
            case 18 * 256 + 3: {
                byte[] data = bytesOperand();
                Animation.initTables(data, operand());
                break;
            }
            case 22 * 256 + 1: {
                Object item = Array.items[operand()];
                // Pool items that are not Handles give 0.
                result(item instanceof Handle ? item : null);
                break;
            }
            case 22 * 256 + 2:
                result(Array.kindOf(operand()));
                break;
            case 23 * 256 + 1: {
                int channel = operand();
                byte[] data = bytesOperand();
                int format = operand();
                // Operands are channel, data, format and a loop flag that loops when non-zero.
                Audio.play(channel, data, format, operand() != 0);
                break;
            }
            case 23 * 256 + 2:
                Audio.stop(operand());
                break;
            case 24 * 256 + 1:
                result(SmsSender.getInstance());
                break;
            case 24 * 256 + 2:
                result(SmsSender.countSmsSegments((Text) refOperand()));
                break;
        }
        // ip is left on the last operand byte read; an unknown key reads none and leaves it
        // unchanged.
        vm.ip = pc;
    }
}
