/**
 * A scrollable window selector that maps flags to a visible window.
 */
public final class WindowSelector {
    /**
     * Visible rows are items whose flag is 0. current and focus are absolute indices.
     */
    public int size;             // Total number of items
    public int current;          // First visible index
    public int windowSize;       // Number of visible slots
    public byte[] flags;           // Marked/used status for each item
    public short[] values;           // Mapped values for each slot
    public int focus;            // Currently focused absolute index
    public int boxWidth;
    public int boxHeight;

    private int baseValue = 0;
    private int zeroCount;

    // Must match the values decoded by SplashCanvas, else the methods do nothing
    public static int licenseKeyA = 0xC791;
    public static int licenseKeyB = 0x6363;

    public WindowSelector(int size) {
        // Each slot maps to its own index, so markAllUsed reaches every slot.
        this(size, 0);
    }

    private void setSize(int n) {
        // If the check fails, flags and values stay null and size stays 0.
        if (licenseKeyA != SplashCanvas.keyTable[18]) return;
        this.size = n;
        this.windowSize = n;
        this.zeroCount = n;
        this.flags = new byte[n];
        this.values = new short[n];
    }

    public WindowSelector(int size, int baseValue) {
        this.baseValue = baseValue;
        setSize(size);
        // After a failed check size is 0, so this loop is skipped.
        for (int i = 0; i < this.size; i++) {
            this.values[i] = (short) (baseValue + i);
        }
    }

    public final void setFlag(int value, boolean state) {
        if (licenseKeyA != SplashCanvas.keyTable[18]) return;
        // value is absolute: with baseValue 10, value 12 sets slot 2. zeroCount changes even if
        // the flag already had that state.
        this.flags[value - this.baseValue] = (byte) (state ? 1 : 0);
        if (state) {
            this.zeroCount--;
        } else {
            this.zeroCount++;
        }
    }

    public final void markAllUsed(boolean state) {
        if (licenseKeyA != SplashCanvas.keyTable[18]) return;
        // The state argument is ignored; every slot is marked.
        for (int i = this.values.length - 1; i >= 0; i--) {
            setFlag(this.values[i], true);
        }
    }

    private int countZerosBefore(int index) {
        if (licenseKeyA != SplashCanvas.keyTable[18]) return 0;
        int count = 0;
        int i = 0;
        while (i != index) {
            if (this.flags[i++] == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * start is unused. This counts unmarked items in 0..end inclusive.
     */
    public final int countZerosUpTo(int start, int end) {
        if (licenseKeyA != SplashCanvas.keyTable[18]) return 0;
        int count = 0;
        for (int i = 0; i < end + 1; i++) {
            if (this.flags[i] == 0) {
                count++;
            }
        }
        return count;
    }

    private int freeCount() {
        if (licenseKeyB != SplashCanvas.keyTable[19]) return 0;
        // Returns the number of marked items, which equals size only when all are marked.
        return this.size - countZerosUpTo(0, this.size - 1);
    }

    public final void resetCursor(boolean resetFocus) {
        if (licenseKeyA != SplashCanvas.keyTable[18]) return;

        this.current = 0;

        // Find first unmarked slot
        if (freeCount() != this.size) {
            // This terminates because at least one unmarked slot exists.
            while (this.flags[this.current] != 0) {
                this.current++;
            }
        }

        if (resetFocus) {
            this.focus = this.current;
        }
    }

    public final void moveCursor(boolean forward) {
        if (licenseKeyB != SplashCanvas.keyTable[19]) return;
        if (freeCount() == this.size) {
            return;
        }

        // Find next unmarked position
        int direction = forward ? -1 : 1;
        // focus wraps at both ends. forward steps toward lower indices.
        do {
            this.focus += direction;
            if (this.focus >= this.size) this.focus = 0;
            if (this.focus < 0) this.focus = this.size - 1;
        } while (this.flags[this.focus] != 0);

        // Nothing to scroll when all items fit in the window
        if (this.windowSize == this.size) {
            return;
        }

        int focusPos = countZerosBefore(this.focus);
        int currentPos = countZerosBefore(this.current);

        // Adjust current to keep focus in window
        if (focusPos - 1 < currentPos) {
            currentPos = (focusPos != 0) ? focusPos - 1 : 0;
        }

        if (currentPos + this.windowSize < focusPos + 2) {
            currentPos = focusPos - this.windowSize + 2;
            int total = countZerosUpTo(0, this.size - 1);
            if (currentPos + this.windowSize > total) {
                currentPos = total - this.windowSize;
            }
        }

        // Convert position back to index
        int index = 0;
        int count = 0;
        // index stops just after the currentPos-th unmarked item.
        while (count != currentPos) {
            if (this.flags[index++] == 0) {
                count++;
            }
        }
        this.current = index;
    }
}
