/**
 * The FrameSets and animations of one sprite resource. Layout (big-endian):
 * u8 flags (bit 0 compact), s16 offsetX, offsetY, width, height, u8 F, F FrameSets,
 * u8 A, A animations of { u8 S, S steps of { u8 frameSetIndex, s16 durationMs } }.
 * An absent or unreadable resource (or id -1) gives a blank 8x8 sprite with one animation.
 */
public class SpriteData {
    private int offsetX, offsetY, width, height;
    private FrameSet[] sets;
    /** Per animation: pairs of (FrameSet index, duration in ms). */
    private int[][] anims;

    public SpriteData(int id, boolean loadNow) {
        if (id != -1) {
            try {
                DataReader r = Device.openReader(id);
                // Bit 0 selects the compact layout for every FrameSet of this resource.
                boolean compact = (r.readUnsignedByte() & 1) != 0;
                offsetX = r.readShort();
                offsetY = r.readShort();
                width = r.readShort();
                height = r.readShort();
                FrameSet[] s = new FrameSet[r.readUnsignedByte()];
                for (int i = 0; i < s.length; i++) {
                    // Each FrameSet reads its own bytes in order from the same reader.
                    s[i] = new FrameSet(false, this);
                    s[i].read(r, compact, loadNow);
                }
                int[][] a = new int[r.readUnsignedByte()][];
                for (int i = 0; i < a.length; i++) {
                    // Each step takes two ints, so S steps need 2 * S entries.
                    int[] steps = a[i] = new int[r.readUnsignedByte() * 2];
                    for (int j = 0; j < steps.length; j += 2) {
                        // A FrameSet index of F or more is rejected and ends in the blank sprite.
                        if ((steps[j] = r.readUnsignedByte()) >= s.length) {
                            throw new IllegalArgumentException();
                        }
                        steps[j + 1] = r.readShort();
                    }
                }
                // Zero FrameSets or zero animations also fall back. The fields already read are
                // overwritten below.
                if (s.length > 0 && a.length > 0) {
                    sets = s;
                    anims = a;
                    return;
                }
            } catch (Exception e) {
                // the reader throws EOFException unchecked; fall back to a blank sprite
            }
        }
        offsetX = 0;
        offsetY = 0;
        width = 8;
        height = 8;
        sets = new FrameSet[] { new FrameSet(true, this) };
        // A single step of FrameSet 0 lasting 0 ms, so the duration is 0.
        anims = new int[][] { { 0, 0 } };
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getImageWidth() {
        return width;
    }

    public int getImageHeight() {
        return height;
    }

    /** Number of animations. */
    int getFrameCount() {
        return anims.length;
    }

    /** Milliseconds for one pass of animation anim. */
    int getDuration(int anim) {
        int[] steps = anims[anim];
        int total = 0;
        // Odd entries are durations.
        for (int j = 1; j < steps.length; j += 2) {
            total += steps[j];
        }
        return total;
    }

    /** The FrameSet shown at time t (0 .. duration - 1) of animation anim. */
    FrameSet getFrameSet(int anim, int t) {
        int[] steps = anims[anim];
        // An animation with no steps shows the first FrameSet.
        if (steps.length == 0) {
            return sets[0];
        }
        int j = 0;
        // The last step takes any remainder. With steps (0,100),(1,200), t 150 gives set 1, and t
        // 400 also gives set 1.
        while (j + 2 < steps.length && t >= steps[j + 1]) {
            t -= steps[j + 1];
            j += 2;
        }
        return sets[steps[j]];
    }

    void clearCaches() {
        for (int i = 0; i < sets.length; i++) {
            sets[i].clearCache();
        }
    }
}
