/*
 * Decodes a packed byte stream of drawing commands into per-sequence command lists, then replays a
 * chosen sequence onto a Canvas2 as sprites, text and filled rectangles. initTables must run
 * first. It fills the shared static tables data and offsets, which hold encoded commands that a
 * stream may point to instead of storing them inline. It also allocates the decodeState scratch
 * record that the constructor and decodeControl share. The constructor reads the stream twice:
 * first to size commands and resources, then to decode each command into a fixed-width record and
 * resolve its resource ids through Array.items. playWithClip and getBounds then read those records
 * through the start indices kept in sequences.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animation extends Token{
	
    /**
     * One row per sequence: slot 0 holds the 16-bit sequence id, and slots 1..n hold the start
     * index in commands of each of its n commands.
     */
    public short[][] sequences;
    /**
     * Objects the command records refer to; a record stores an index into this array rather than
     * the raw id from the stream, and a slot stays null when its id resolved to nothing.
     */
    public Object[] resources;
    /**
     * Decoded command records laid end to end; each begins with opcode, x and y, and its length is
     * tokenSizes of its opcode.
     */
    public short[] commands;
	
    /**
     * Indexed by opcode: how many resource references a command carries, and so how many resources
     * slots it takes.
     */
    private static int[] argCounts = new int[] {
        1, 1, 0, 2, 0, 0, 0, 1
    };
	
    /**
     * Indexed by opcode: shorts a decoded record occupies in commands.
     */
    private static int[] tokenSizes = new int[] {
        4, 5, 9, 9, 9, 9, 9, 5
    };
	
    /**
     * Indexed by opcode: bytes an inline encoded command occupies, its bit total rounded up;
     * opcode 3 uses 4+10+10+9+9+5+3 = 50 bits, so 7 bytes.
     */
    private static int[] opSizes = new int[] {
        5, 6, 6, 7, 7, 8, 7, 6
    };
	
    /**
     * Scratch record of 9 shorts, filled by decodeControl and copied into commands; only
     * initTables allocates it, so decoding a stream before initTables throws.
     */
    private static short[] decodeState;
    public static byte[] data;
    /**
     * Byte position of each shared encoded command inside data, counted from the start passed to
     * initTables.
     */
    public static short[] offsets;
    private static int stride; // shorts stored per decoded command
	
    /**
     * Shared scratch rectangle for clip tests, created on the first clipped play.
     */
    public static Rect clipRect;

    public Animation(byte[] input, int start) {
        super((byte) 0x12);

        int pos = start;
        int cmdCount = 0;
        int argCount = 0;
        
        // The first pass only measures: it sums record shorts and resource slots per command so
        // both arrays are allocated once. Example: one opcode 0 and one opcode 3 give 4 + 9 = 13
        // shorts and 1 + 2 = 3 resources.
        sequences = new short[input[pos++]][];
        for (int seq = 0; seq < sequences.length; seq++) {
            pos += 2; // sequence id, read in the second pass
            int numCmds = input[pos++];
            for (int c = 0; c < numCmds; c++) {
                int opcode;
                // A set top bit marks a 3-byte reference: the low 15 bits of the first two bytes
                // index offsets, and the opcode is read from the shared table instead of the
                // stream.
                if ((input[pos] & 0x80) != 0) {
                    int ref = ((input[pos] & 0x7F) << 8) | (input[pos + 1] & 0xFF);
                    opcode = BitUtil.readBits(4, data, offsets[ref] << 3);
                    pos += 3;
                } else {
                    opcode = BitUtil.readBits(4, input, pos << 3);
                    pos += opSizes[opcode];
                }
                cmdCount += tokenSizes[opcode];
                argCount += argCounts[opcode];
            }
            // One extra leading slot holds the sequence id.
            sequences[seq] = new short[numCmds + 1];
        }
	
        // The totals pass through decodeState as high and low 16-bit halves and are joined again
        // below, so counts above 0xFFFF keep their value.
        decodeState[0] = (short) (cmdCount >> 16);
        decodeState[1] = (short) cmdCount;
        decodeState[2] = (short) (argCount >> 16);
        decodeState[3] = (short) argCount;

        int totalCmds = ((decodeState[0] & 0xFFFF) << 16) | (decodeState[1] & 0xFFFF);
        int totalArgs = ((decodeState[2] & 0xFFFF) << 16) | (decodeState[3] & 0xFFFF);
	
        commands = new short[totalCmds];
        resources = new Object[totalArgs];

        // Raw resource id for each resources slot, gathered while decoding and resolved after the
        // loop.
        short[] argRefs = new short[totalArgs];

        int argIndex = 0;
        int cmdIndex = 0;
        try {
            pos = start;
            int numSequences = input[pos++];

            for (int seq = 0; seq < numSequences; seq++) {
                // The second pass reads the same bytes again, this time decoding them; the
                // sequence id is big-endian.
                sequences[seq][0] = (short) (((input[pos++] & 0xFF) << 8) | (input[pos++] & 0xFF));
                int numCmds = input[pos++];
                for (int c = 0; c < numCmds; c++) {
                    // Start of this command's record, the position play and getBounds read from.
                    sequences[seq][c + 1] = (short) cmdIndex;
				

                    if ((input[pos] & 0x80) != 0) {
                        int ref = ((input[pos + 1] & 0xFF)) + (((input[pos] & 0x7F) << 8));
                        pos += 2;
					
                        // The third byte of a reference is skipped, matching the 3 bytes counted
                        // in the first pass.
                        pos++;
                        decodeControl(data, offsets[ref]);
                    } else {
                        decodeControl(input, pos);
                        // decodeState[0] now holds the opcode decodeControl read.
                        pos += opSizes[decodeState[0]];
                    }
				
                    // Swaps each raw resource id in the record for the index of its resources slot
                    // and keeps the raw id in argRefs; opcode 3 carries two ids, in slots 5 and 7,
                    // and takes two consecutive slots.
                    switch (decodeState[0]) {
                        case 0:
                        case 1:
                        case 7:
                            argRefs[argIndex] = decodeState[3];
                            decodeState[3] = (short) argIndex;
                            break;
                        case 3:
                            argRefs[argIndex] = decodeState[5];
                            decodeState[5] = (short) argIndex;
                            argRefs[argIndex + 1] = decodeState[7];
                            decodeState[7] = (short) (argIndex + 1);
                            break;
                        case 2:
                            break;
                        case 4:
                        case 5:
                        case 6:
                            break;
                    }
				
                    // decodeControl set stride from tokenSizes, so this copies exactly what the
                    // first pass counted.
                    System.arraycopy(decodeState, 0, commands, cmdIndex, stride);
                    cmdIndex += stride;
                    argIndex += argCounts[decodeState[0]];
                }
            }
        } catch (Exception e) {
            // A decoding exception is printed and construction goes on; records not yet written
            // stay zero and their resources stay null.
            e.printStackTrace();
        }
	
        // Resolves each raw id against Array.items. Items whose kindOf is 2 are Frames, and each
        // is stored as its Sprite, which is built from the frame image on first use and cached on
        // the Frame. Null items leave the slot null, which the draw code skips.
        Object[] manager = Array.items;
        for (int i = 0; i < argRefs.length; i++) {
            if (manager[argRefs[i]] != null) {
                if (Array.kindOf(argRefs[i]) == 2) {
                    Frame frame = (Frame) manager[argRefs[i]];
                    if (frame.sprite == null) {
                        frame.sprite = new Sprite(frame.getImage(), null);
                    }
                    resources[i] = frame.sprite;
                } else {
                    resources[i] = manager[argRefs[i]];
                }
            }
        }
    }

    public Animation() {
        super((byte) 0x12);
    }
	
    /**
     * Copies commands and each sequence row into new arrays, so the copy's records can change on
     * their own; resources is a new array holding the same objects as the original.
     */
    public static Animation copy(Animation original) {
        Animation copy = new Animation();
        copy.commands = new short[original.commands.length];
        System.arraycopy(original.commands, 0, copy.commands, 0, original.commands.length);
        copy.sequences = new short[original.sequences.length][];
        for (int i = 0; i < original.sequences.length; i++) {
            copy.sequences[i] = new short[original.sequences[i].length];
            System.arraycopy(original.sequences[i], 0, copy.sequences[i],
                0, original.sequences[i].length);
        }
        copy.resources = new Object[original.resources.length];
        System.arraycopy(original.resources, 0, copy.resources, 0, original.resources.length);
        return copy;
    }
	
    /**
     * Decodes one encoded command, starting at the given byte index of buffer, into decodeState
     * and sets stride to its record length. Bit layout: 4 bits opcode, 10 bits x, 10 bits y, then
     * fields that depend on the opcode.
     */
    private static void decodeControl(byte[] buffer, int index) {
        int pos = index << 3;
        short opcode = (short) BitUtil.readBits(4, buffer, pos);
        pos += 4;
        stride = tokenSizes[opcode];
	
        decodeState[0] = opcode;
        decodeState[1] = (short) BitUtil.readBits(10, buffer, pos);
        pos += 10;
        decodeState[2] = (short) BitUtil.readBits(10, buffer, pos);
        pos += 10;
	
        // x and y use sign and magnitude: bit 0x200 is the sign and the low 9 bits the size, so
        // 0x205 decodes to -5.
        if ((decodeState[1] & 0x200) != 0) {
            decodeState[1] = (short) (decodeState[1] & (~0x200));
            decodeState[1] = (short) -decodeState[1];
        }
        if ((decodeState[2] & 0x200) != 0) {
            decodeState[2] = (short) (decodeState[2] & (~0x200));
            decodeState[2] = (short) -decodeState[2];
        }
	
        switch (opcode) {
            case 0:
                // Opcode 0: a 16-bit resource id, 40 bits in all.
                decodeState[3] = (short) BitUtil.readBits(16, buffer, pos);
                break;
            case 7:
            case 1:
                // Opcodes 1 and 7: the resource id plus an 8-bit alpha that play uses.
                decodeState[3] = (short) BitUtil.readBits(16, buffer, pos);
                pos += 16;
                decodeState[4] = (short) BitUtil.readBits(8, buffer, pos);
                break;
			
            case 2:
                // Opcode 2: 9-bit width and height. Slots 5 and 6 are the high and low halves of
                // the color play reads; 0xFF and 0xFF join to 0xFF00FF, the value play does not
                // fill.
                decodeState[3] = (short) BitUtil.readBits(9, buffer, pos);
                pos += 9;
                decodeState[4] = (short) BitUtil.readBits(9, buffer, pos);
                decodeState[5] = 0xFF;
                decodeState[6] = 0xFF;
                break;
			
            case 3:
                // Opcode 3: 9-bit width and height, a 5-bit font id in slot 5 and a 3-bit field in
                // slot 6; slot 7, the text id, is set to 0 here.
                decodeState[3] = (short) BitUtil.readBits(9, buffer, pos);
                pos += 9;
                decodeState[4] = (short) BitUtil.readBits(9, buffer, pos);
                pos += 9;
                decodeState[5] = (short) BitUtil.readBits(5, buffer, pos);
                pos += 5;
                decodeState[6] = (short) BitUtil.readBits(3, buffer, pos);
                decodeState[7] = 0;
                break;
			
            default:
                // Other opcodes print a message and refresh only slots 0-2; the remaining slots
                // keep the previous command's values.
                System.out.println("CONTROL ANIMATIE NEIMPLEMENTAT: " + opcode);
                break;
        }
    }

    /**
     * Draws the sequence without clipping.
     */
    public final void play(int sequenceId, Canvas2 canvas) {
        playWithClip(sequenceId, canvas, null);
    }
	
    /**
     * Draws the sequence's commands in stored order, so later commands paint over earlier ones; an
     * id out of range draws nothing.
     */
    public final void playWithClip(int sequenceId, Canvas2 canvas, Rect clip) {
        if (sequenceId < 0 || sequenceId >= sequences.length) {
            return;
        }
	
        if (clip != null && clipRect == null) {
            clipRect = new Rect(0, 0, 0, 0);
        }
        short[] sequence = sequences[sequenceId];
        int cmdCount = sequence.length - 1;
	
        for (int c = 1; c <= cmdCount; c++) {
            int commandPos = sequence[c];
            short op = commands[commandPos];
            short x = commands[commandPos + 1];
            short y = commands[commandPos + 2];

            // With a clip, a command's box is x, y plus either its stored width and height
            // (opcodes 2 and 3) or the size of the Sprite in its resource slot, and commands whose
            // box misses clip are skipped; a null sprite gives a 0 by 0 box.
            if (clip != null) {
                int width = 0;
                int height = 0;
	
                if (op == 3 || op == 2) {
                    width = commands[commandPos + 3];
                    height = commands[commandPos + 4];
                } else if (resources[commands[commandPos + 3]] != null) {
                    width = ((Sprite) resources[commands[commandPos + 3]]).width;
                    height = ((Sprite) resources[commands[commandPos + 3]]).height;
                }
                clipRect.setBounds(x, y, width, height);
	
                if (!Rect.intersects(clipRect, clip)) {
                    continue;
                }
            }
	
            switch (op) {
                case 0:
                case 1:
                case 7:
                    Sprite sprite = (Sprite) resources[commands[commandPos + 3]];
                    if (sprite != null) {
                        // Opcode 0 draws opaque; opcodes 1 and 7 use the alpha stored in slot 4.
                        int alpha = 0xFF;
                        if (op == 1 || op == 7) {
                            alpha = commands[commandPos + 4];
                        }
                        canvas.drawSprite(sprite, x, y, alpha, 0);
                    }
                    break;
                case 3:
                    // Slots 5 and 7 hold the resources indexes the constructor wrote in.
                    CharFont font = (CharFont) resources[commands[commandPos + 5]];
                    Text text = (Text) resources[commands[commandPos + 7]];
                    if (font != null && text != null) {
                        canvas.drawText(text, font, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 2:
                    // The color is rebuilt from its two 16-bit halves; 0xFF00FF means no fill.
                    int color = ((commands[commandPos + 5] & 0xFFFF) << 16) | (commands[commandPos + 6] & 0xFFFF);
                    if (color != 0xFF00FF) {
                        canvas.setColor(color);
                        canvas.fillRect(x, y, commands[commandPos + 3], commands[commandPos + 4]);
                    }
                    break;
            }
        }
    }

    /**
     * Returns the box of the command at zero-based position cmdIndex in the sequence, or null when
     * either index is out of range; cmdIndex + 1 < 1 rejects negative positions. Sprite commands
     * take their size from the sprite, or 0 by 0 if it is null, and opcodes 4 to 6 get 0 by 0.
     */
    public final Rect getBounds(int sequenceId, int cmdIndex) {
        if (sequenceId < 0 || sequenceId >= sequences.length ||
            cmdIndex + 1 < 1 || sequences[sequenceId].length <= cmdIndex + 1) {
            return null;
        }

        int commandStart = sequences[sequenceId][cmdIndex + 1];
        short op = commands[commandStart];
        short x = commands[commandStart + 1];
        short y = commands[commandStart + 2];
	
        int width = 0;
        int height = 0;
	
        switch (op) {
            case 0:
            case 1:
            case 7:
                if (resources[commands[commandStart + 3]] == null) break;
                width = ((Sprite) resources[commands[commandStart + 3]]).width;
                height = ((Sprite) resources[commands[commandStart + 3]]).height;
                break;
            case 2:
                width = commands[commandStart + 3];
                height = commands[commandStart + 4];
                break;
            case 3:
                width = commands[commandStart + 3];
                height = commands[commandStart + 4];
                break;
            case 4:
            case 5:
            case 6:
                break;
        }
	
        return new Rect(x, y, width, height);
    }

    /**
     * Loads the shared table of encoded commands and also allocates decodeState, so it must run
     * before any stream is decoded. A count byte is followed by ceil(count/2) bytes (5 gives 3),
     * then a big-endian 16-bit entry count, then the entries back to back.
     */
    public static void initTables(byte[] input, int start) {
        int pos = start;
        short numTables = input[pos++];
        int length = (numTables % 2 != 0) ? numTables / 2 + 1 : numTables / 2;
        byte[] buffer = new byte[length];
        System.arraycopy(input, pos, buffer, 0, buffer.length);
        pos += buffer.length;
	
        int numOffsets = ((input[pos] & 0xFF) << 8) | (input[pos + 1] & 0xFF);
        pos += 2;
        offsets = new short[numOffsets];
        try {
            for (int i = 0; i < numOffsets; i++) {
                // Offsets are taken from start, and data is copied from start below, so offsets
                // index data directly.
                offsets[i] = (short) (pos - start);
                // Each entry's length comes from its opcode, read from its first 4 bits.
                pos += opSizes[BitUtil.readBits(4, input, pos << 3)];
            }
            data = new byte[pos - start];
            System.arraycopy(input, start, data, 0, data.length);
        } catch (Throwable e) {
            // A read past the end of input is printed here, and data then keeps its previous
            // value.
            e.printStackTrace();
        }
	
        stride = 0;
        decodeState = new short[9];
    }
}
