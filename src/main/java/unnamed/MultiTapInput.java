/*
 * Turns key presses into key events for an input layer. The inputMode bits choose which keys pass:
 * bit 1 passes codes -1 to -4, bit 2 passes -5 to -8, bit 4 maps keypad 2, 8, 4, 6 and 5 to -1 to
 * -5, 0x10 passes '#' and '*', and bit 8 passes digits. Modes 59 and 91 then turn the accepted key
 * into a character by multi-tap cycling, where '*' toggles case. Each accepted key is posted to
 * GameEngine as a four-int reply built by handler.
 */
package unnamed;

public final class MultiTapInput extends Handle {
    public boolean shown;
    public int inputMode;
    public Canvas2 buffer;
    public ObjectValue listener;
    public Rect bounds;
    public int color;
    public boolean visible;
    public ValueRef handler;
    public int level;
    public CircularQueue history;
    private boolean upperCase;
    private static String[] lowerChars = {
            "0", ".,-?!:;/()\'\"@1", "abc2", "def3", "ghi4", "jkl5", "mno6",
            "pqrs7", "tuv8", "wxyz9", "", " \n"
    };
    private static String[] upperChars = {
            "0", ".,-?!:;/()\'\"@1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6",
            "PQRS7", "TUV8", "WXYZ9", "", " \n"
    };
    private boolean multiTapStarted;

    protected MultiTapInput(Rect bounds) {
        super((byte) 17);
        this.bounds = bounds;
        level = 0;
        color = 0xffffff;
        // 27 sets bits 1, 2, 8 and 0x10, so digits reach the event unmapped and the direction
        // mapping of bit 4 is off.
        inputMode = 27;
        shown = false;
        visible = true;
        buffer = new Canvas2(bounds.width, bounds.height);
        history = new CircularQueue(4);
        listener = new ObjectValue(this);
        handler = new ValueRef(this);
    }

         public final void setLevel(int level) {
                    // The layer is taken out before its level changes and put back afterwards, so
                    // the engine re-adds it with the new level.
                    GameEngine.removeLayer(this);
                    this.level = level;
                    GameEngine.insertLayer(this);
                  }

  public final boolean handleKey(int key, boolean pressed, int timesCycled)
  {
      // -128 marks that no key has been accepted yet; each later stage runs only while it still
      // holds this value.
      int functionKey = -128;

      // Pass key codes -1 to -4 through
      if ((inputMode & 1) != 0)
      {
          switch (key)
          {
              case -1:
                  functionKey = -1;
                  break;
              case -2:
                  functionKey = -2;
                  break;
              case -3:
                  functionKey = -3;
                  break;
              case -4:
                  functionKey = -4;
                  break;
              default:
                  break;
          }
      }

      // Pass key codes -5 to -8 through
      if (functionKey == -128 && (inputMode & 2) != 0)
      {
          switch (key)
          {
              case -5:
                  functionKey = -5;
                  break;
              case -6:
                  functionKey = -6;
                  break;
              case -7:
                  functionKey = -7;
                  break;
              case -8:
                  functionKey = -8;
                  break;
              default:
                  break;
          }
      }

      // Map keypad digits 2, 8, 4, 6 and 5 to direction codes
      if (functionKey == -128 && (inputMode & 4) != 0)
      {
          switch (key)
          {
              case '2':
                  functionKey = -1;
                  break;
              case '8':
                  functionKey = -2;
                  break;
              case '4':
                  functionKey = -3;
                  break;
              case '6':
                  functionKey = -4;
                  break;
              case '5':
                  functionKey = -5;
                  break;
              default:
                  break;
          }
      }

      // Look for special keys
      if (functionKey == -128 && (inputMode & 0x10) != 0)
      {
          switch (key)
          {
              case '#':
                  functionKey = '#';
                  break;
              case '*':
                  functionKey = '*';
                  break;
              default:
                  break;
          }
      }

      // Look for numeric keys
      if (functionKey == -128 && (inputMode & 8) != 0)
      {
          if (key >= '0' && key <= '9')
          {
              functionKey = key;
          }
      }

      // Mode 155 still accepts keys, but every event it sends reports the key as released.
      if (inputMode == 155) {
          pressed = false;
      }
      else if (inputMode != 59 && inputMode != 91)
      {
          // Leaving modes 59 and 91 ends the multi-tap run, so the next key in either mode starts
          // counting again.
          multiTapStarted = false;
      }
      else
      {
          // Reset the cycle count when multi-tap starts
          if (!multiTapStarted)
          {
              // The first key of a run starts at cycle 0, so it yields the first character of its
              // table.
              multiTapStarted = true;
              timesCycled = 0;
              GameEngine.repeatCount = 0;
          }

          // '*' and '#' select the last two character tables
          int mtKey = functionKey;

          // ':' and ';' are '0' + 10 and '0' + 11, so '*' and '#' index the last two table
          // entries.
          if (functionKey == '*') {
              mtKey = ':';
          }
          else if (mtKey == '#') {
              mtKey = ';';
          }
          // '*' only flips the case and sends no event, so the empty entry at index 10 is never
          // read through it.
          if (functionKey == '*')
          {
              // '*' toggles the case
              upperCase = !upperCase;
              functionKey = -128;
          }
          else if (mtKey >= '0' && mtKey <= ';')
          {
              // A key that nothing accepted stays -128, and direction codes stay negative, so both
              // fail the range test and are left unchanged.
              int j;
              if (upperCase) {
                  if ((j = upperChars[mtKey - '0'].length()) > 0)
                  {
                      // The cycle count picks the character: key '2' in upper case on cycle 4
                      // gives "ABC2".charAt(4 % 4) = 'A'.
                      functionKey = upperChars[mtKey - '0'].charAt(timesCycled % j);
                      // Mode 59 skips the newline
                      if (inputMode == 59 && functionKey == '\n')
                      {
                          // Only the '#' entry " \n" holds a newline, so in mode 59 cycle 1 gives
                          // '\n' and moves on to (1 + 1) % 2 = 0, a space.
                          int nextIndex = (timesCycled + 1) % j;

                          functionKey = upperChars[mtKey - '0'].charAt(nextIndex % j);
                      }
                  }
                  else functionKey = -128;
              } else if ((j = lowerChars[mtKey - '0'].length()) > 0) {
                  // Lower case works the same way, e.g. key '7' on cycle 5 gives "pqrs7".charAt(0)
                  // = 'p'.
                  functionKey = lowerChars[mtKey - '0'].charAt(timesCycled % j);
                  // Mode 59 skips the newline
                  if (inputMode == 59 && functionKey == '\n')
                  {
                      int nextIndex = (timesCycled + 1) % j;

                      functionKey = lowerChars[mtKey - '0'].charAt(nextIndex % j);
                  }
              }
              else {
                  functionKey = -128;
              }
          }
      }

      if (functionKey != -128)
      {
          // The event holds the inherited index, the mode, the key code and 1 for pressed or 0 for
          // released.
          int[] keyEvent = new int[4];
          keyEvent[0] = index;
          keyEvent[1] = inputMode;
          keyEvent[2] = functionKey;
          keyEvent[3] = pressed ? 1 : 0;
          Buffer keyBuffer = handler.createReply(keyEvent);
          GameEngine.post(keyBuffer);
      }
      // The result is false whether or not an event was posted.
      return false;
  }
}
