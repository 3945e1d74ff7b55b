/*
 * A scrollable menu widget for a MIDP canvas, with items that are plain entries, stepped
 * selectors, option cyclers or column grids. The caller fills item slots through initItems and the
 * setItem family. layout measures the slots into a table of four ints per item plus per-type width
 * arrays. tick advances sprites, held-key scrolling and label marquees, and hands out at most one
 * pending event; handleKey moves focus, changes values and queues that event; paintAt draws frame,
 * title, items and scroll arrows from the layout. The static arrow templates and fonts must be set
 * before initItems, and a layout (setOrigin, preferredWidth or computeHeight) must run before
 * paint or tick, because both read arrays that layout allocates.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {

    /**
     * Template cloned into upArrow by every initItems call; it must be assigned before the first
     * menu is built, since initItems dereferences it without a null check.
     */
    static Sprite upArrowTemplate;

    static Sprite downArrowTemplate;

    /**
     * Static, so the arrow sprite is shared by every Menu instance and the most recent initItems
     * call replaces it for all of them.
     */
    private static Sprite upArrow;

    private static Sprite downArrow;

    /**
     * Pixels layout reserves above the list in its arrow pass; downArrowAreaHeight plays the same
     * part below the list.
     */
    static int upArrowAreaHeight;

    static int downArrowAreaHeight;

    /**
     * 0 idle, 1 scrolling toward the end (scrollOffset grows), 2 scrolling toward the start; set
     * by handleKey in layoutMode 1 and consumed by tick, which also picks the arrow frames from
     * it.
     */
    int scrollState;

    /**
     * Pixel distance from the top of the content to the top of the viewport; tick clamps it to
     * 0..contentHeight-viewportHeight while scrolling, and scrollToItem snaps it to whole rows in
     * layoutMode 0.
     */
    private int scrollOffset;

    /**
     * Milliseconds of held scrolling not yet turned into whole pixels, so slow frame rates still
     * scroll at a steady speed.
     */
    private int scrollAccumulator;

    /**
     * Bottom edge of the last item in content coordinates (its y plus its height), computed in
     * each layout pass.
     */
    private int contentHeight;

    /**
     * centerX, upArrowY and downArrowY are arrow centers relative to the menu origin; only the
     * arrow pass of layout writes them.
     */
    private int centerX;

    private int upArrowY;

    private int downArrowY;

    /**
     * 0 after a scroll key press, 1 once tick has scrolled since that press, 2 when the key was
     * released before any tick scrolled, so a quick tap still produces one scroll step.
     */
    private int scrollPhase;

    /**
     * savedTextScrollOffset, savedTextScrollDirection and savedTextScrollTimer are the working
     * registers of updateTitleScroll; tick copies a marquee's offset, direction and timer in and
     * back out so one routine drives both the title and the focused item label.
     */
    private int savedTextScrollOffset;

    private int savedTextScrollDirection;

    private int savedTextScrollTimer;

    /**
     * Default fonts that initItems passes to setFonts for title, item text and caption; they must
     * be set before initItems.
     */
    public static TextFont headerFont;

    public static TextFont bodyFont;

    public static TextFont captionFont;

    /**
     * titleFont and titleLineHeight are set together by setFonts so the height is not queried on
     * every layout or paint.
     */
    private TextFont titleFont;

    private int titleLineHeight;

    private TextFont itemFont;

    private int itemLineHeight;

    /**
     * Caption font used for any item without an override in itemFonts, and the base for rowHeight
     * in layoutMode 0.
     */
    private TextFont defaultFont;

    private int defaultLineHeight;

    /**
     * Static argument for splitLines, which reads its font from here and clears it afterwards, so
     * every caller must set it right before each split.
     */
    private static TextFont wrapFont;

    /**
     * Optional per-item font overrides; null or a null entry falls back to defaultFont in
     * getItemFont.
     */
    TextFont[] itemFonts;

    int styleId;

    private boolean showFrame;

    /**
     * When set, layout shrinks the menu by 4 px on every side and paintAt draws a border in that
     * margin.
     */
    private boolean boxed;

    /**
     * Makes the title span the whole screen width starting at screen 0,0 instead of the menu's own
     * rectangle.
     */
    private boolean wideTitle;

    private boolean titleBarEnabled;

    private int gradientStartColor;

    private int gradientEndColor;

    private int titleGradientStartColor;

    private int titleGradientEndColor;

    private int selectionColor;

    /**
     * When set, layout also takes its arrow pass if the arrow viewport can hold at least three
     * rows or lines, even when the content fits.
     */
    private boolean wrapAround;

    /**
     * 1 px when boxed, 7 px otherwise; verticalPadding is 1 or 5 px on the same rule (see
     * setStyle).
     */
    private int horizontalPadding;

    private int verticalPadding;

    private int screenWidth;

    private int screenHeight;

    /**
     * Soft key bar height, subtracted from the screen height so the list never extends under it.
     */
    private int bottomInset;

    /**
     * 0 lays items out as single-line rows of equal height with per-item focus; 1 flows wrapped
     * labels on a text line grid and scrolls by pixels.
     */
    private int layoutMode;

    /**
     * Screen position paint draws at; setOrigin zeroes originX and originY during layout and sets
     * them afterwards.
     */
    private int originX;

    private int originY;

    /**
     * Menu size after the boxed margin is removed; the item, title and viewport geometry is
     * derived from these.
     */
    int width;

    int height;

    int itemCount;

    /**
     * Set by handleKey when an event is queued and cleared by tick when it returns the event;
     * while set, handleKey ignores all input.
     */
    private boolean eventPending;

    /**
     * [0] is 1 for an item activation or value change, with [1] the focused item's value, or 0 for
     * a key passed through, with [1] the key code; tick returns this same array, so the next event
     * overwrites it.
     */
    private final int[] pendingEvent = new int[2];

    /**
     * Two key codes: [0] activates the focused item (and is reported for action 53 in layoutMode
     * 1), [1] is reported as a plain key event; -1 means unassigned. resetFocusState registers
     * both as soft keys.
     */
    final int[] navIndices = new int[2];

    boolean hasTitle;

    /**
     * Alignment bits for the title; initItems copies the item alignment here and setTitle
     * overrides it.
     */
    private int titleAlignment;

    /**
     * titleScrollOffset, titleScrollDirection and titleScrollTimer hold the title marquee; tick
     * moves them through the saved registers and paintItemText applies the offset.
     */
    private int titleScrollOffset;

    private int titleScrollDirection;

    private int titleScrollTimer;

    private String titleText;

    /**
     * One-element array built from titleText by layout; once a non-measuring layout has run,
     * titleText is null and later layouts reuse these lines.
     */
    private String[] titleLines;

    private Image titleIcon;

    Sprite titleSprite;

    /**
     * Horizontal shift of the title block inside its area, from the centered or right alignment
     * bit.
     */
    private int titleOffsetX;

    /**
     * Larger of the title line height and icon height, plus 8 px; 0 without a title.
     */
    int titleBarHeight;

    /**
     * Title text width including 10 px padding, capped to the room left beside the icon;
     * titleIconWidth likewise includes 10 px beside the icon.
     */
    private int titleTextWidth;

    private int titleIconWidth;

    private int paddingX;

    /**
     * y of the first list pixel relative to the menu top, after the title, padding, arrow area and
     * any line-grid centering.
     */
    private int listTop;

    /**
     * Menu width minus horizontal padding on both sides; e.g. width 176 with padding 7 gives 162.
     */
    private int contentWidth;

    private int viewportHeight;

    /**
     * Item alignment bits: 1 centers horizontally, 4 aligns to the right, 2 centers vertically, 8
     * aligns to the bottom; bits 2 and 8 act only when content is shorter than the viewport.
     */
    private int alignFlags;

    /**
     * Per slot: -1 empty, 0 activatable entry, 4 stepped selector, 5 option cycler, 6 column grid;
     * isFocusable admits only 0, 4 and 5.
     */
    private int[] itemTypes;

    // x, y, width and height of each item, four entries per item
    private int[] itemLayout;

    /**
     * layoutMode 1 only: how many text lines sit beside the item's image and are indented by its
     * width.
     */
    private int[] itemVisibleLines;

    /**
     * Label width plus 10 px padding, written by layout; itemIconWidths holds the icon column
     * width the same way.
     */
    private int[] itemTextWidths;

    private int[] itemIconWidths;

    /**
     * Frames per item; paintItemGraphic picks frame 0, 1, 2 or 3 from focus, image mode and
     * selector state, and layoutMode 1 reads only frame 0.
     */
    private Image[][] itemImages;

    public Sprite[] itemSprites;

    private String[] itemLabels;

    /**
     * Label split into lines; after a non-measuring layout the source label is dropped and this is
     * the only copy, which later layouts reuse without rewrapping.
     */
    public String[][] itemWrappedLabels;

    /**
     * Index of the focused slot, or -1 when none.
     */
    int focusedItem;

    /**
     * 0 uses frame 1 when focused and frame 0 otherwise; any other value always uses frame 2.
     */
    int[] itemImageMode;

    private int[] itemValues;

    /**
     * Whole rows that fit in the viewport in layoutMode 0, used by scrollToItem to keep focus near
     * the middle.
     */
    private int visibleCount;

    private int rowHeight;

    /**
     * itemScrollX is the focused label's marquee offset, itemScrollY its direction and
     * itemTitleScroll its timer, moved by tick through the saved registers.
     */
    private int itemScrollX;

    private int itemScrollY;

    private int itemTitleScroll;

    /**
     * Widths of the text part and the image (or bar) part of type 5 and 4 items; only allocated
     * when a mode 0 layout finds such an item.
     */
    private int[] itemOptionTextWidths;

    private int[] itemOptionImageWidths;

    /**
     * Current option or step per item; itemOptionCount is the number of options, or steps + 1 for
     * selectors.
     */
    int[] itemCurrentIndex;

    int[] itemOptionCount;

    private String[][] itemOptions;

    private Image[][] itemOptionImages;

    Sprite[] itemOptionSprites;

    /**
     * Per column, -1 sizes the column to its widest cell; any other value is a percentage of the
     * width left after those content-sized columns.
     */
    private int[][] itemColumnWeights;

    private int[][] itemColumnAlignments;

    /**
     * Cell texts in row-major order, so cell r,c sits at r * columns + c; columns images and
     * sprites use the same order.
     */
    private String[][] itemColumnTexts;

    private String[][][] itemColumnWrapped;

    private Image[][] itemColumnImages;

    private Sprite[][] itemColumnSprites;

    /**
     * Computed by layout for type 6 items: itemColumnWidths per column, itemColumnHeights per row.
     */
    private int[][] itemColumnWidths;

    private int[][] itemColumnHeights;

    /**
     * Milliseconds of animation time, masked to 28 bits so the sum never turns negative.
     */
    private int animationTick;

    /**
     * When true, tick never advances scrollOffset and a key release stops scrolling at once.
     */
    boolean kineticDisabled = false;

    /**
     * Must be called first: it discards every earlier slot array and the arrow sprites, then sizes
     * everything for count items and applies the default fonts and style 2.
     */
    public final void initItems(int layoutMode, int count, int alignment) {
        this.layoutMode = layoutMode;
        // -1 lets the first non-measuring layout choose the first focusable item.
        this.focusedItem = -1;
        this.scrollOffset = 0;
        this.scrollState = 0;
        this.alignFlags = alignment;
        this.scrollAccumulator = 0;
        this.titleAlignment = alignment;
        // Every slot starts empty so the first setItem on it skips clearItem.
        this.itemTypes = new int[count];
        for (int i = 0; i < count; i++) {
            this.itemTypes[i] = -1;
        }
        this.itemLabels = new String[count];
        this.itemWrappedLabels = new String[count][];
        this.itemValues = new int[count];
        this.itemImageMode = new int[count];
        this.itemImages = new Image[count][];
        this.itemSprites = new Sprite[count];
        // Fresh duplicates reset arrow frame state; because the fields are static this also
        // replaces the arrows of any other live menu.
        upArrow = upArrowTemplate.duplicate();
        downArrow = downArrowTemplate.duplicate();
        this.itemCount = count;
        this.titleScrollDirection = 1;
        this.hasTitle = false;
        this.itemScrollY = 1;
        this.navIndices[0] = -1;
        this.navIndices[1] = -1;
        // Default fonts; setFonts keeps the current font for any null argument.
        setFonts(headerFont, bodyFont, captionFont);
        setStyle(2);
        // Cached screen size, read by clipVisible, wide titles and the viewport limits in layout.
        this.screenWidth = Device.getWidth();
        this.screenHeight = Device.getHeight();
        this.bottomInset = Device.getSoftKeyHeight();
    }

    /**
     * Colors and flags are set per style; style 2 leaves the gradient colors and titleBarEnabled
     * untouched, and unlisted styles change no flags but still reset padding and styleId.
     */
    public final void setStyle(int style) {
        switch (style) {
            case 1:
                this.showFrame = true;
                this.gradientStartColor = 16777215;
                this.gradientEndColor = 16777215;
                this.wideTitle = false;
                this.titleBarEnabled = false;
                this.selectionColor = 16776461;
                this.boxed = false;
                this.wrapAround = true;
                break;
            case 2:
                this.showFrame = false;
                this.wideTitle = false;
                this.selectionColor = 16776960;
                this.boxed = false;
                this.wrapAround = true;
                break;
            case 3:
                this.showFrame = true;
                this.gradientStartColor = 3911111;
                this.gradientEndColor = 2320046;
                this.wideTitle = false;
                this.titleBarEnabled = true;
                this.titleGradientStartColor = 16776461;
                this.titleGradientEndColor = 16764416;
                this.selectionColor = 16776960;
                this.boxed = false;
                this.wrapAround = true;
                break;
            case 4:
                this.showFrame = true;
                this.gradientStartColor = 3911111;
                this.gradientEndColor = 2320046;
                this.wideTitle = true;
                this.titleBarEnabled = true;
                this.titleGradientStartColor = 16776461;
                this.titleGradientEndColor = 16764416;
                this.selectionColor = 16776960;
                this.boxed = true;
                this.wrapAround = false;
                break;
            case 5:
                this.showFrame = true;
                this.gradientStartColor = 3911111;
                this.gradientEndColor = 2320046;
                this.titleGradientStartColor = 16776461;
                this.titleGradientEndColor = 16764416;
                this.wideTitle = false;
                this.titleBarEnabled = true;
                this.selectionColor = 16776960;
                this.boxed = false;
                this.wrapAround = false;
                break;
            case 8:
                this.showFrame = false;
                this.gradientStartColor = 3911111;
                this.gradientEndColor = 2320046;
                this.titleGradientStartColor = 16776461;
                this.titleGradientEndColor = 16764416;
                this.wideTitle = false;
                this.titleBarEnabled = true;
                this.selectionColor = 16776960;
                this.boxed = false;
                this.wrapAround = false;
                break;
            default:
                break;
        }


        // Padding follows boxed, so it must be derived after the switch has set that flag.
        if (this.boxed) {
            this.horizontalPadding = 1;
            this.verticalPadding = 1;
        } else {
            this.horizontalPadding = 7;
            this.verticalPadding = 5;
        }

        this.styleId = style;
    }

    /**
     * hasTitle turns on for text or icon; a titleSprite alone does not make the title paint or
     * take height.
     */
    public final void setTitle(String title, Image icon, int alignment) {
        this.hasTitle = title != null || icon != null;
        this.titleText = title;
        this.titleIcon = icon;
        this.titleAlignment = alignment;
    }

    /**
     * Stores raw data only; widths, wrapped lines and positions stay stale until the next layout.
     */
    public final void setItem(int index, int type, String label, Image[] images, int value) {
        // Reusing an occupied slot first releases its sprites and moves focus away, as clearItem
        // does.
        if (this.itemTypes[index] != -1) {
            clearItem(index);
        }
        this.itemTypes[index] = type;
        this.itemValues[index] = value;
        this.itemImages[index] = images;
        this.itemLabels[index] = label;
    }

    /**
     * The sprite is stored after setItem so the clear inside setItem releases the previous sprite
     * and never the new one.
     */
    public final void setItemSprite(int index, int type, String label, Sprite sprite, int value) {
        setItem(index, type, label, null, value);
        this.itemSprites[index] = sprite;
    }

    /**
     * Makes a type 5 item whose value cycles through options, starting at option 0.
     */
    public final void setItemOptions(int index, String label, Image[] images, String[] options, Image[] optionImages, int value) {
        setItem(index, 5, label, images, value);
        // Shared arrays are created lazily at full itemCount size on first use and then reused by
        // every later selector or option item.
        if (this.itemCurrentIndex == null) {
            this.itemCurrentIndex = new int[this.itemCount];
            this.itemOptionCount = new int[this.itemCount];
        }
        this.itemCurrentIndex[index] = 0;
        this.itemOptionCount[index] = options != null ? options.length : 0;
        if (this.itemOptions == null) {
            this.itemOptions = new String[this.itemCount][];
        }
        this.itemOptions[index] = options;
        // The option count is the larger of the text and image array lengths; e.g. three texts
        // with no images gives three options.
        this.itemOptionCount[index] = Math.max(this.itemOptionCount[index], optionImages != null ? optionImages.length : 0);
        if (this.itemOptionImages == null) {
            this.itemOptionImages = new Image[this.itemCount][];
        }
        this.itemOptionImages[index] = optionImages;
        // Only allocated here; no option sprite is stored by this method.
        if (this.itemOptionSprites == null) {
            this.itemOptionSprites = new Sprite[this.itemCount];
        }
    }

    /**
     * Makes a type 4 item with steps + 1 positions, 0..steps; e.g. steps 5 gives six positions,
     * and handleKey clamps left and right presses to 0..5.
     */
    public final void setItemSelector(int index, String label, Image[] images, int current, int steps, int value) {
        setItem(index, 4, label, images, value);
        if (this.itemCurrentIndex == null) {
            this.itemCurrentIndex = new int[this.itemCount];
            this.itemOptionCount = new int[this.itemCount];
        }
        this.itemCurrentIndex[index] = current;
        this.itemOptionCount[index] = steps + 1;
    }

    /**
     * Column items carry no label and value -1; type 6 is not focusable, so handleKey never
     * reports that value.
     */
    public final void setItemColumns(int index, int[] weights, int[] alignments, String[] texts, Sprite[] sprites) {
        setItem(index, 6, null, null, -1);
        if (this.itemColumnWeights == null) {
            this.itemColumnWeights = new int[this.itemCount][];
            this.itemColumnAlignments = new int[this.itemCount][];
            this.itemColumnTexts = new String[this.itemCount][];
            this.itemColumnImages = new Image[this.itemCount][];
        }
        // Sprite rows get their own lazy check, separate from the other column arrays.
        if (this.itemColumnSprites == null) {
            this.itemColumnSprites = new Sprite[this.itemCount][];
        }
        this.itemColumnWeights[index] = weights;
        this.itemColumnAlignments[index] = alignments;
        this.itemColumnTexts[index] = texts;
        // Column images are always cleared here, so a grid shows only texts and sprites.
        this.itemColumnImages[index] = null;
        this.itemColumnSprites[index] = sprites;
    }

    /**
     * Empties one slot: moves focus off it, releases its sprites and nulls every per-item
     * reference so the slot reads as type -1.
     */
    private void clearItem(int index) {
        // Focus moves to the next focusable item, or to the previous one when the search wrapped
        // past the end; if this is the only focusable item the search comes back to it and focus
        // stays.
        if (this.itemTypes[index] != -1 && this.focusedItem == index) {
            this.focusedItem = nextFocusable(index);
            if (this.focusedItem < index) {
                this.focusedItem = previousFocusable(index);
            }
        }

        if (this.itemImages != null) {
            this.itemImages[index] = null;
        }

        if (this.itemOptionImages != null) {
            this.itemOptionImages[index] = null;
        }

        if (this.itemColumnImages != null) {
            this.itemColumnImages[index] = null;
        }

        // Sprites are released as well as dropped; images are only dropped.
        if (this.itemSprites != null && this.itemSprites[index] != null) {
            this.itemSprites[index].release();
            this.itemSprites[index] = null;
        }

        if (this.itemOptionSprites != null && this.itemOptionSprites[index] != null) {
            this.itemOptionSprites[index].release();
            this.itemOptionSprites[index] = null;
        }

        if (this.itemColumnSprites != null && this.itemColumnSprites[index] != null) {
            for (int j = 0; j < this.itemColumnSprites[index].length; j++) {
                if (this.itemColumnSprites[index][j] != null) {
                    this.itemColumnSprites[index][j].release();
                }
            }
            this.itemColumnSprites[index] = null;
        }
        this.itemLabels[index] = null;
        this.itemWrappedLabels[index] = null;
        this.itemTypes[index] = -1;
        if (this.itemOptions != null) {
            this.itemOptions[index] = null;
        }

        if (this.itemColumnWeights != null) {
            this.itemColumnWeights[index] = null;
            this.itemColumnAlignments[index] = null;
            this.itemColumnTexts[index] = null;
        }

        if (this.itemColumnWidths != null) {
            this.itemColumnWidths[index] = null;
            this.itemColumnHeights[index] = null;
            this.itemColumnWrapped[index] = null;
        }
    }

    /**
     * A null argument keeps the current font, so callers can change one font alone.
     */
    public final void setFonts(TextFont titleFont, TextFont itemFont, TextFont captionFont) {
        if (titleFont != null) {
            this.titleFont = titleFont;
            this.titleLineHeight = titleFont.getHeight();
        }

        if (itemFont != null) {
            this.itemFont = itemFont;
            this.itemLineHeight = itemFont.getHeight();
        }

        if (captionFont != null) {
            this.defaultFont = captionFont;
            this.defaultLineHeight = captionFont.getHeight();
        }
    }

    /**
     * Runs a measuring layout with unbounded height and returns the width the widest item needs.
     */
    public final int preferredWidth(int width) {
        layout(width, Integer.MAX_VALUE, true);
        int titleWidth = 0;
        if (!this.wideTitle) {
            // A wide title is measured against the screen, so it does not widen the menu.
            titleWidth = Math.max(0, this.titleTextWidth + this.titleIconWidth);
        }
        int maxItemWidth = 0;
        for (int i = 0; i < this.itemCount; i++) {
            maxItemWidth = Math.max(maxItemWidth, this.itemLayout[(i << 2) + 2]);
        }
        // this.width minus contentWidth is twice the horizontal padding, so with padding 7 and a
        // widest item of 100 this yields 114 unless the title is wider.
        int result = Math.max(titleWidth, this.width - (this.contentWidth - maxItemWidth));
        // layout removed the 8 px box margin from the width, so it is added back.
        if (this.boxed) {
            result += 8;
        }
        return result;
    }

    /**
     * Runs a measuring layout and returns the menu height snapped to whole text lines or rows.
     */
    public final int computeHeight(int width, int availableHeight) {
        layout(width, availableHeight, true);
        int visibleHeight = Math.min(this.viewportHeight, this.contentHeight);
        // With wrapped labels, mode 1 rounds the visible height up to whole lines; line height 12
        // gives step 13, so 100 becomes 104.
        if (this.layoutMode == 1) {
            boolean any = false;
            for (int k = this.itemCount; --k >= 0;) {
                any = any || this.itemWrappedLabels[k] != null;
            }
            if (any) {
                int step = this.itemLineHeight + 1;
                int rounded = visibleHeight / step * step;
                if (rounded < visibleHeight) {
                    rounded += step;
                }
                visibleHeight = rounded;
            }
        } else if (this.layoutMode == 0) {
            int step = this.rowHeight;
            visibleHeight = visibleHeight / step * step;
        }
        // Drops the unused part of the viewport from the full height; boxed menus get their 8 px
        // margin back.
        int result = this.height - (this.viewportHeight - visibleHeight);
        if (this.boxed) {
            result += 8;
        }
        return result;
    }

    /**
     * Computes title geometry, per-item widths, heights and positions, the viewport and the arrow
     * positions; with measureOnly it stops before changing focus or scroll and keeps the source
     * strings for later layouts.
     */
    final void layout(int width, int height, boolean measureOnly) {
        // The 4 px box margin on every side is taken off both dimensions first, so all later
        // geometry is inside the border.
        if (this.boxed) {
            width -= 8;
            height -= 8;
        }
        this.width = width;
        this.height = height;
        this.paddingX = this.horizontalPadding;
        this.contentWidth = width - (this.horizontalPadding << 1);

        if (this.hasTitle) {
            int iconWidth = 0;
            int iconHeight = 0;
            // Icon width includes 10 px padding; a titleSprite overrides the icon size when both
            // exist.
            if (this.titleIcon != null) {
                iconWidth = this.titleIcon.getWidth() + 10;
                iconHeight = this.titleIcon.getHeight();
            }

            if (this.titleSprite != null) {
                iconWidth = this.titleSprite.getWidth() + 10;
                iconHeight = this.titleSprite.getHeight();
            }

            this.titleIconWidth = iconWidth;
            // E.g. a 16 px font with a 20 px icon gives a 28 px title bar.
            this.titleBarHeight = Math.max(this.titleLineHeight, iconHeight) + 8;

            int usedWidth = iconWidth;
            int availableWidth = this.wideTitle ? this.screenWidth : this.width;
            // titleText becomes a one-line array; a non-measuring layout then clears titleText, so
            // later layouts keep the same lines.
            if (this.titleText != null) {
                this.titleLines = new String[]{this.titleText};
            }

            int maxLineWidth = 0;
            boolean hasLines = false;
            if (this.titleLines != null) {
                for (int line = 0; line < this.titleLines.length; line++) {
                    maxLineWidth = Math.max(maxLineWidth, this.titleFont.getStringWidth(this.titleLines[line]));
                }
                hasLines = true;
                if (!measureOnly) {
                    this.titleText = null;
                }
            }

            if (hasLines) {
                // Width is capped to the room beside the icon, plus 10 px; a 200 px title on a 176
                // px area with no icon gives min(200, 166) + 10 = 176.
                this.titleTextWidth = Math.min(maxLineWidth, availableWidth - usedWidth - 10) + 10;
                usedWidth += this.titleTextWidth;
            } else {
                this.titleTextWidth = 0;
            }

            this.titleOffsetX = 0;
            // Bit 1 centers the block: 176 px available with 120 used gives offset 28; bit 4
            // pushes it to the right edge.
            if ((this.titleAlignment & 1) != 0) {
                this.titleOffsetX = availableWidth - usedWidth >> 1;
            } else if ((this.titleAlignment & 4) != 0) {
                this.titleOffsetX = availableWidth - usedWidth;
            }
        } else {
            this.titleBarHeight = 0;
        }

        int baseListTop;
        // Wide titles add vertical padding under the bar; other titles put the list straight below
        // it.
        if (this.hasTitle) {
            baseListTop = this.titleBarHeight;
            if (this.wideTitle) {
                baseListTop += this.verticalPadding;
            }
        } else {
            baseListTop = this.verticalPadding;
        }
        this.listTop = baseListTop;
        // The viewport is limited both by the menu height and by the screen above the soft key
        // bar; e.g. height 200, listTop 20, padding 5, screen 208 and inset 20 give min(175, 168)
        // = 168.
        int usableScreenHeight = this.screenHeight - this.bottomInset;
        int plainViewport = Math.min(this.height - this.listTop - this.verticalPadding, usableScreenHeight - this.listTop);
        // viewport height when room is kept for the scroll arrows above and below the list
        int arrowViewport = Math.min(this.height - this.verticalPadding - downArrowAreaHeight, usableScreenHeight) - this.listTop - upArrowAreaHeight;

        int maxIconWidth = 0;
        int maxRowHeight = 0;
        boolean hasSelectors = false;
        boolean hasColumns = false;
        // Mode 0 scans every item image and every frame of every item sprite so all rows share one
        // icon width (+10) and one row height (+8).
        if (this.layoutMode == 0) {
            for (int item = 0; item < this.itemCount; item++) {
                Image[] images;
                if ((images = this.itemImages[item]) != null) {
                    for (int k = 0; k < images.length; k++) {
                        if (images[k] != null) {
                            maxIconWidth = Math.max(maxIconWidth, images[k].getWidth() + 10);
                            maxRowHeight = Math.max(maxRowHeight, images[k].getHeight() + 8);
                        }
                    }
                }

                Sprite sprite;
                if ((sprite = this.itemSprites[item]) != null) {
                    for (int frame = 0; frame < sprite.getFrameCount(); frame++) {
                        // Each frame is selected to read its size; paintItemGraphic sets the frame
                        // it needs before drawing.
                        sprite.setFrame(frame, -2, true);
                        maxIconWidth = Math.max(maxIconWidth, sprite.getWidth() + 10);
                        maxRowHeight = Math.max(maxRowHeight, sprite.getHeight() + 8);
                    }
                }

                // Options and selectors are only detected here in mode 0, so their width arrays
                // are only allocated for mode 0 layouts.
                hasSelectors = hasSelectors || this.itemTypes[item] == 4 || this.itemTypes[item] == 5;
                // Option images and option sprite frames can raise the shared row height.
                if (this.itemTypes[item] == 5) {
                    Image[] optionImages;
                    if ((optionImages = this.itemOptionImages[item]) != null) {
                        for (int k = 0; k < optionImages.length; k++) {
                            if (optionImages[k] != null) {
                                maxRowHeight = Math.max(maxRowHeight, optionImages[k].getHeight() + 8);
                            }
                        }
                    }

                    Sprite optionSprite;
                    if ((optionSprite = this.itemOptionSprites[item]) != null) {
                        for (int frame = 0; frame < optionSprite.getFrameCount(); frame++) {
                            optionSprite.setFrame(frame, -2, true);
                            maxRowHeight = Math.max(maxRowHeight, optionSprite.getHeight() + 8);
                        }
                    }
                }
            }
        } else if (this.layoutMode == 1) {
            // Mode 1 only needs to know whether any column grids exist.
            for (int item = 0; item < this.itemCount; item++) {
                hasColumns = hasColumns || this.itemTypes[item] == 6;
            }
        }

        // Layout arrays are rebuilt on every call, so x positions start at 0 and stay there for
        // left alignment.
        this.itemLayout = new int[this.itemCount << 2];
        this.itemIconWidths = new int[this.itemCount];
        this.itemTextWidths = new int[this.itemCount];
        if (this.layoutMode == 1) {
            this.itemVisibleLines = new int[this.itemCount];
        }

        if (hasSelectors) {
            this.itemOptionImageWidths = new int[this.itemCount];
            this.itemOptionTextWidths = new int[this.itemCount];
        }

        if (hasColumns) {
            this.itemColumnWidths = new int[this.itemCount][];
            this.itemColumnHeights = new int[this.itemCount][];
            this.itemColumnWrapped = new String[this.itemCount][][];
        }

        if (this.layoutMode == 0) {
            // Row height is at least the caption font plus 8, raised by the shared icon height and
            // by any taller per-item font.
            this.rowHeight = Math.max(maxRowHeight, this.defaultLineHeight + 8);
            if (this.itemFonts != null) {
                for (int k = 0; k < this.itemCount; k++) {
                    if (this.itemFonts[k] != null) {
                        this.rowHeight = Math.max(this.rowHeight, this.itemFonts[k].getHeight() + 8);
                    }
                }
            }
        }

        for (int item = 0; item < this.itemCount; item++) {
            TextFont font = this.getItemFont(item);
            int fontHeight = font.getHeight();
            // Type 6: column widths and row heights are built for the grid, and the loop skips the
            // label path with continue.
            if (this.itemTypes[item] == 6) {
                // Cells share the content width less 10 px of item padding.
                int available = this.contentWidth - 10;
                int totalRowHeight = 0;
                int[] weights = this.itemColumnWeights[item];
                int colCount = weights.length;
                int cellCount = 0;
                if (this.itemColumnTexts[item] != null) {
                    cellCount = this.itemColumnTexts[item].length;
                } else if (this.itemColumnImages[item] != null) {
                    cellCount = this.itemColumnImages[item].length;
                } else if (this.itemColumnSprites[item] != null) {
                    cellCount = this.itemColumnSprites[item].length;
                }

                // Integer division drops a trailing partial row; e.g. 7 cells in 3 columns give 2
                // rows.
                int rowsCount = cellCount / colCount;
                int[] widths = new int[colCount];
                int[] heights = new int[rowsCount];
                String[][] wrapped = new String[cellCount][];

                this.itemColumnWidths[item] = widths;
                this.itemColumnHeights[item] = heights;
                this.itemColumnWrapped[item] = wrapped;

                int weightedWidth = available;
                for (int c = 0; c < colCount; c++) {
                    // Content-sized columns take their widest text, image or sprite plus 6 px, and
                    // that width comes off the budget for the weighted columns; their text is kept
                    // as a single unwrapped line.
                    if (weights[c] == -1) {
                        int wmax = 0;
                        for (int idx = c; idx < cellCount; idx += colCount) {
                            if (this.itemColumnTexts[item] != null && this.itemColumnTexts[item][idx] != null) {
                                String txt = this.itemColumnTexts[item][idx];
                                wmax = Math.max(wmax, this.itemFont.getStringWidth(txt));
                                wrapped[idx] = new String[]{txt};
                            }
                            if (this.itemColumnImages[item] != null && this.itemColumnImages[item][idx] != null) {
                                wmax = Math.max(wmax, this.itemColumnImages[item][idx].getWidth());
                            }
                            if (this.itemColumnSprites[item] != null && this.itemColumnSprites[item][idx] != null) {
                                wmax = Math.max(wmax, this.itemColumnSprites[item][idx].getWidth());
                            }
                        }
                        wmax += 6;
                        widths[c] = wmax;
                        weightedWidth -= wmax;
                    }
                }

                for (int c = 0; c < colCount; c++) {
                    if (weights[c] != -1) {
                        // Weighted columns share what is left; a 152 px budget less one 40 px
                        // content column leaves 112, so weights 50 and 50 give 56 each.
                        widths[c] = weightedWidth * weights[c] / 100;
                    }
                }

                // Rounding loss goes to the last column; a 100 px budget with weights 33, 33, 33
                // gives 33, 33 and 34.
                int remainingWidth = available;
                for (int c = 0; c < colCount; c++) {
                    remainingWidth -= widths[c];
                }
                widths[colCount - 1] += remainingWidth;

                int idx = 0;
                for (int r = 0; r < rowsCount; r++) {
                    int maxColHeight = 0;
                    for (int ci = 0; ci < colCount; ci++, idx++) {
                        if (weights[ci] != -1) {
                            // Only weighted columns wrap their text, to the column width less 6
                            // px.
                            int cellContent = widths[ci] - 6;
                            if (this.itemColumnTexts[item] != null && this.itemColumnTexts[item][idx] != null) {
                                this.itemColumnWrapped[item][idx] = wrapText(this.itemColumnTexts[item][idx], this.itemFont, cellContent);
                            }
                        }
                        // A sprite outranks an image, which outranks text, when measuring a cell's
                        // height.
                        if (this.itemColumnSprites[item] != null && this.itemColumnSprites[item][idx] != null) {
                            maxColHeight = Math.max(maxColHeight, this.itemColumnSprites[item][idx].getHeight());
                        } else if (this.itemColumnImages[item] != null && this.itemColumnImages[item][idx] != null) {
                            maxColHeight = Math.max(maxColHeight, this.itemColumnImages[item][idx].getHeight());
                        } else if (this.itemColumnTexts[item] != null && this.itemColumnTexts[item][idx] != null) {
                            maxColHeight = Math.max(maxColHeight, this.itemColumnWrapped[item][idx].length * this.itemLineHeight);
                        }
                    }

                    // The tallest cell plus 1 px is rounded up to whole lines of lineHeight + 1;
                    // with line height 12, a 20 px cell gives 21 and then 26, while one text line
                    // gives 13.
                    maxColHeight++;
                    int rowH = ((maxColHeight - 1) / (this.itemLineHeight + 1) + 1) * (this.itemLineHeight + 1);
                    heights[r] = rowH;
                    totalRowHeight += rowH;
                }

                // When measuring, the grid is resized to the smallest width at which every
                // weighted column holds its widest content at its percentage.
                if (measureOnly) {
                    int requiredWidth = 0;
                    for (int c = 0; c < colCount; c++) {
                        if (weights[c] != -1) {
                            int maxContentWidth = 0;
                            // cells are stored row by row, so column c is every colCount-th cell
                            for (int ri = 0, cellIndex = c; ri < rowsCount; ri++, cellIndex += colCount) {
                                if (this.itemColumnSprites[item] != null && this.itemColumnSprites[item][cellIndex] != null) {
                                    maxContentWidth = Math.max(maxContentWidth, this.itemColumnSprites[item][cellIndex].getWidth());
                                } else if (this.itemColumnImages[item] != null && this.itemColumnImages[item][cellIndex] != null) {
                                    maxContentWidth = Math.max(maxContentWidth, this.itemColumnImages[item][cellIndex].getWidth());
                                } else if (this.itemColumnWrapped[item] != null && this.itemColumnWrapped[item][cellIndex] != null) {
                                    String[] lines = this.itemColumnWrapped[item][cellIndex];
                                    for (int j = 0; j < lines.length; j++) {
                                        maxContentWidth = Math.max(maxContentWidth, this.itemFont.getStringWidth(lines[j]));
                                    }
                                }
                            }

                            maxContentWidth += 6;
                            // Ceiling of content * 100 / weight; a 44 px cell (50 with margin) at
                            // weight 50 needs 100 px.
                            requiredWidth = Math.max(requiredWidth, (maxContentWidth * 100 + weights[c] - 1) / weights[c]);
                        }
                    }

                    // Weighted widths are rescaled to that requirement, rounding loss goes to the
                    // last column, and the item width becomes the sum of all columns.
                    int leftover = requiredWidth;
                    int total = 0;
                    for (int c = 0; c < colCount; c++) {
                        if (weights[c] != -1) {
                            widths[c] = requiredWidth * weights[c] / 100;
                            leftover -= widths[c];
                        }

                        total += widths[c];
                    }

                    widths[colCount - 1] += leftover;
                    available = total + leftover;
                }

                // After a real layout only the wrapped cells remain; the source texts are dropped.
                if (!measureOnly) {
                    this.itemColumnTexts[item] = null;
                }

                // Width includes 10 px of item padding; height is the sum of the row heights.
                this.itemLayout[(item << 2) + 2] = available + 10;
                this.itemLayout[(item << 2) + 3] = totalRowHeight;
                continue;
            }

            int itemWidth = 0;
            int itemHeight = 0;
            // Mode 0 gives every item the shared icon width and row height so icons and text line
            // up; mode 1 uses the item's own first image or sprite.
            if (this.layoutMode == 0) {
                itemWidth = maxIconWidth;
                itemHeight = maxRowHeight;
            } else if (this.itemImages[item] != null) {
                itemWidth = this.itemImages[item][0].getWidth() + 10;
                itemHeight = this.itemImages[item][0].getHeight();
            } else if (this.itemSprites[item] != null) {
                itemWidth = this.itemSprites[item].getWidth() + 10;
                itemHeight = this.itemSprites[item].getHeight();
            }

            this.itemIconWidths[item] = itemWidth;
            int totalWidth = 0;
            // Options: the widest option image or sprite frame plus 10, and the widest option text
            // in the item's font plus 10.
            if (this.itemTypes[item] == 5) {
                int optionImageWidth = 0;
                Image[] optionImages;
                if ((optionImages = this.itemOptionImages[item]) != null) {
                    for (int optionImageIndex = 0; optionImageIndex < optionImages.length; optionImageIndex++) {
                        if (optionImages[optionImageIndex] != null) {
                            optionImageWidth = Math.max(optionImageWidth, optionImages[optionImageIndex].getWidth() + 10);
                        }
                    }
                }

                Sprite optionSprite;
                if ((optionSprite = this.itemOptionSprites[item]) != null) {
                    for (int frame = 0; frame < optionSprite.getFrameCount(); frame++) {
                        optionSprite.setFrame(frame, -2, true);
                        optionImageWidth = Math.max(optionImageWidth, optionSprite.getWidth() + 10);
                    }
                }

                this.itemOptionImageWidths[item] = optionImageWidth;
                int optionTextWidth = 0;
                if (this.itemOptions[item] != null) {
                    for (int optionTextIndex = 0; optionTextIndex < this.itemOptions[item].length; optionTextIndex++) {
                        String optionText;
                        if ((optionText = this.itemOptions[item][optionTextIndex]) != null) {
                            optionTextWidth = Math.max(optionTextWidth, font.getStringWidth(optionText));
                        }
                    }

                    optionTextWidth += 10;
                }

                this.itemOptionTextWidths[item] = optionTextWidth;
                totalWidth = optionImageWidth + optionTextWidth;
            } else if (this.itemTypes[item] == 4) {
                // Room for count - 1 bars 10 px apart, drawn from a 5 px offset; steps 5 gives
                // count 6 and 9 + 40 + 10 = 59 px.
                int selectorWidth = 9 + (this.itemOptionCount[item] - 2) * 10 + 10;
                this.itemOptionImageWidths[item] = selectorWidth;
                this.itemOptionTextWidths[item] = 0;
                totalWidth = selectorWidth;
            }

            int indentWidth = 0;
            int indentLines = 0;
            // In mode 1 the image sits beside the first lines of text; it spans ceil(height /
            // (lineHeight + 1)) lines, so a 30 px image with line height 12 covers 3 lines.
            if (this.layoutMode == 1) {
                if (this.itemImages[item] != null) {
                    indentWidth = this.itemImages[item][0].getWidth() + 10;
                    int labelImageHeight = this.itemImages[item][0].getHeight();
                    indentLines = (labelImageHeight - 1) / (this.itemLineHeight + 1) + 1;
                } else if (this.itemSprites[item] != null) {
                    indentWidth = this.itemSprites[item].getWidth() + 10;
                    int spriteHeight = this.itemSprites[item].getHeight();
                    indentLines = (spriteHeight - 1) / (this.itemLineHeight + 1) + 1;
                }

                this.itemVisibleLines[item] = indentLines;
            } else if (this.layoutMode == 0) {
                // In mode 0 the icon column counts toward the item width.
                totalWidth += itemWidth;
            }

            String[] wrappedLabelText = this.itemWrappedLabels[item];
            String itemLabelText;
            if ((itemLabelText = this.itemLabels[item]) != null) {
                // Mode 0 keeps the label as one line and lets the marquee show overflow; mode 1
                // wraps it to the width left after the option part, narrowing the lines beside the
                // image.
                if (this.layoutMode == 0) {
                    wrappedLabelText = new String[]{itemLabelText};
                } else {
                    wrapFont = this.layoutMode == 0 ? font : this.itemFont;
                    wrappedLabelText = splitLines(itemLabelText, this.contentWidth - 10 - totalWidth, indentWidth, indentLines);
                }
            }

            // The width of the widest line, counting the image indent on the lines beside it,
            // becomes the label width, capped to the room left and padded by 10 px.
            if (wrappedLabelText != null) {
                TextFont labelFont = this.itemFont;
                if (this.layoutMode == 0) {
                    labelFont = font;
                }

                int maxLineWidth = 0;
                for (int lineIndex = 0; lineIndex < wrappedLabelText.length; lineIndex++) {
                    int lineWidth = labelFont.getStringWidth(wrappedLabelText[lineIndex]);
                    if (lineIndex < indentLines) {
                        lineWidth += indentWidth;
                    }
                    maxLineWidth = Math.max(maxLineWidth, lineWidth);
                }

                int textWidth = Math.min(maxLineWidth, this.contentWidth - totalWidth - 10);
                this.itemTextWidths[item] = textWidth + 10;
                totalWidth += this.itemTextWidths[item];
                int textHeight;
                if (this.layoutMode == 0) {
                    textHeight = fontHeight + 8;
                } else {
                    // Each wrapped line takes lineHeight + 1 px.
                    textHeight = this.itemLineHeight * wrappedLabelText.length + 1 * wrappedLabelText.length;
                }
                itemHeight = Math.max(itemHeight, textHeight);

                // A real layout drops the source label; later layouts reuse the wrapped lines as
                // they are.
                if (!measureOnly) {
                    this.itemLabels[item] = null;
                }

                this.itemWrappedLabels[item] = wrappedLabelText;
            } else if (this.itemImages[item] == null && this.itemSprites[item] == null) {
                itemHeight = 0;
            }

            // Unlabelled mode 1 items count their image width here, since the label path did not.
            if (this.layoutMode == 1 && wrappedLabelText == null) {
                totalWidth += itemWidth;
            }

            // A real layout stretches selectors and option items over the whole content width, so
            // their value part sits at the right edge.
            if (!measureOnly && (this.itemTypes[item] == 5 || this.itemTypes[item] == 4)) {
                totalWidth = this.contentWidth;
            }

            // Any visible mode 0 row takes the shared row height.
            if (this.layoutMode == 0 && itemHeight > 0) {
                itemHeight = this.rowHeight;
            }

            this.itemLayout[(item << 2) + 2] = totalWidth;
            this.itemLayout[(item << 2) + 3] = itemHeight;
        }

        for (int item = 0; item < this.itemCount; item++) {
            // x is the item's offset inside the content area: bit 1 centers it ((162 - 100) >> 1 =
            // 31), bit 4 aligns it right, and otherwise it stays 0.
            if ((this.alignFlags & 1) != 0) {
                this.itemLayout[item << 2] = this.contentWidth - this.itemLayout[(item << 2) + 2] >> 1;
            } else if ((this.alignFlags & 4) != 0) {
                this.itemLayout[item << 2] = this.contentWidth - this.itemLayout[(item << 2) + 2];
            }
        }

        // first pass without scroll arrows, second pass with room kept for them
        boolean withArrows = false;
        // A second pass runs only when content overflows the plain viewport or wrapAround finds
        // room for three rows; that pass reserves the arrow areas and computes their centers.
        do {
            if (withArrows) {
                this.listTop = baseListTop + upArrowAreaHeight;
                this.viewportHeight = arrowViewport;
                this.centerX = this.width >> 1;
                this.upArrowY = this.listTop - upArrowAreaHeight + (upArrowAreaHeight >> 1);
                this.downArrowY = this.listTop + this.viewportHeight + (downArrowAreaHeight >> 1);
            } else {
                this.viewportHeight = plainViewport;
            }

            if (this.layoutMode == 1) {
                // Mode 1 keeps 4 px above and below the text; with labels a real layout also trims
                // the viewport to whole lines and centers the remainder, so 150 px at step 13
                // gives listTop + 3 and 143 px.
                this.listTop += 4;
                this.viewportHeight -= 8;
                if (!measureOnly) {
                    boolean labeled = false;
                    for (int k = this.itemCount; --k >= 0;) {
                        labeled = labeled || this.itemWrappedLabels[k] != null;
                    }

                    if (labeled) {
                        int step = this.itemLineHeight + 1;
                        this.listTop += this.viewportHeight % step >> 1;
                        this.viewportHeight = this.viewportHeight / step * step;
                    }
                }
            }

            int itemY = 0;
            for (int item = 0; item < this.itemCount; item++) {
                // Items stack top to bottom; in mode 1 each next item starts on the line grid, so
                // at step 13 a 20 px item pushes the next one to 26.
                this.itemLayout[(item << 2) + 1] = itemY;
                itemY += this.itemLayout[(item << 2) + 3];
                if (this.layoutMode == 1 && itemY != 0) {
                    itemY = ((itemY - 1) / (this.itemLineHeight + 1) + 1) * (this.itemLineHeight + 1);
                }
            }

            if (this.itemCount > 0) {
                // contentHeight keeps its previous value when there are no items.
                this.contentHeight = this.itemLayout[(this.itemCount - 1 << 2) + 1] + this.itemLayout[(this.itemCount - 1 << 2) + 3];
            }

            // Ends after the arrow pass, or after the first pass when no arrows are needed.
            if (withArrows) {
                withArrows = false;
            } else if (this.contentHeight > this.viewportHeight) {
                withArrows = true;
            } else if (this.wrapAround) {
                if (this.layoutMode == 0 && arrowViewport / this.rowHeight >= 3) {
                    withArrows = true;
                } else if (this.layoutMode == 1 && arrowViewport / (this.itemLineHeight + 1) >= 3) {
                    withArrows = true;
                }
            }
        } while (withArrows);

        // Measuring leaves focus, scroll and visibleCount untouched.
        if (measureOnly) {
            return;
        }

        if (this.layoutMode == 0) {
            // When scrolling, leftover pixels are split above and below: 150 px at rowHeight 40
            // fits 3 rows and moves listTop down by 15.
            this.visibleCount = this.viewportHeight / this.rowHeight;
            if (this.viewportHeight < this.contentHeight) {
                this.listTop += this.viewportHeight - this.visibleCount * this.rowHeight >> 1;
            }
        }

        if (this.focusedItem == -1) {
            this.focusedItem = 0;
        }

        // This keeps a focusable focus as it is, or moves to the nearest focusable item before it,
        // wrapping; with only items 2 and 3 focusable, focus 0 becomes 3.
        this.focusedItem = nextFocusable(this.focusedItem);
        if (this.focusedItem != -1) {
            this.focusedItem = previousFocusable(this.focusedItem);
        }

        // Scroll is reset before scrollToItem so it is recomputed from the top.
        this.scrollOffset = 0;
        if (this.focusedItem != -1) {
            scrollToItem(this.focusedItem);
        }
    }

    /**
     * Lays out at size width by height; positions from layout are relative to the menu, and paint
     * adds the origin set afterwards.
     */
    public final void setOrigin(int x, int y, int width, int height) {
        this.originX = 0;
        this.originY = 0;
        layout(width, height, false);
        this.originX = x;
        this.originY = y;
    }

    /**
     * Re-registers soft keys, stops scrolling, rewinds the arrows and delays the title marquee by
     * 2000 ms before its first step.
     */
    public final void resetState() {
        resetFocusState();
        this.scrollState = 0;
        this.titleScrollTimer = 2000;
        this.titleScrollOffset = 0;
        this.animationTick = 0;
        upArrow.setFrame(0, -1, true);
        downArrow.setFrame(0, -1, true);
    }

    /**
     * Advances every animation by elapsed milliseconds and returns the pending event once, or
     * null.
     */
    public final int[] tick(int elapsed) {
        // Shared canvas images are advanced here, so they animate only while some menu ticks.
        if (GameCanvas.titleImage != null) {
            GameCanvas.titleImage.update(elapsed);
        }
        if (GameCanvas.buttonImages != null) {
            for (int i = 0; i < GameCanvas.buttonImages.length; i++) {
                GameCanvas.buttonImages[i].update(elapsed);
            }
        }
        this.animationTick += elapsed;
        this.animationTick &= 0xfffffff;
        // Held scrolling only moves while the content overflows the viewport.
        if (this.scrollState != 0 && this.contentHeight > this.viewportHeight) {
            this.scrollAccumulator += elapsed;
            if (!this.kineticDisabled) {
                // Scrolls lineHeight + 1 px every 300 ms; with line height 12, 100 ms gives 4 px
                // and 92 ms are used, leaving 8 ms for the next tick.
                int scrolled = this.scrollAccumulator * (this.itemLineHeight + 1) / 300;
                this.scrollAccumulator -= scrolled * 300 / (this.itemLineHeight + 1);
                if (this.scrollState == 2) {
                    this.scrollOffset -= scrolled;
                } else if (this.scrollState == 1) {
                    this.scrollOffset += scrolled;
                }

                // If the key was already released (phase 2) this tick's step was the only one;
                // otherwise phase 1 lets the release stop scrolling at once.
                if (this.scrollPhase == 2) {
                    this.scrollState = 0;
                } else {
                    this.scrollPhase = 1;
                }
            }
            this.scrollOffset = Math.max(this.scrollOffset, 0);
            this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.viewportHeight);
        }

        if (this.hasTitle) {
            if (this.titleSprite != null) {
                this.titleSprite.update(elapsed);
            }
            String[] lines = null;
            if (this.titleLines != null) {
                lines = this.titleLines;
            }

            // The title marquee runs through the saved registers and is copied back.
            if (lines != null) {
                this.savedTextScrollTimer = this.titleScrollTimer;
                this.savedTextScrollOffset = this.titleScrollOffset;
                this.savedTextScrollDirection = this.titleScrollDirection;
                this.updateTitleScroll(
                        elapsed,
                        this.titleFont.getStringWidth(lines[0]),
                        this.titleTextWidth - 10
                );
                this.titleScrollOffset = this.savedTextScrollOffset;
                this.titleScrollDirection = this.savedTextScrollDirection;
                this.titleScrollTimer = this.savedTextScrollTimer;
            }
        }


        for (int i = 0; i < this.itemCount; i++) {
            if (this.itemSprites[i] != null) {
                this.itemSprites[i].update(elapsed);
            }

            if (this.itemOptionSprites != null && this.itemOptionSprites[i] != null) {
                this.itemOptionSprites[i].update(elapsed);
            }

            if (this.itemColumnSprites != null && this.itemColumnSprites[i] != null) {
                for (int k = 0; k < this.itemColumnSprites[i].length; k++) {
                    Sprite columnSprite;
                    if ((columnSprite = this.itemColumnSprites[i][k]) != null) {
                        columnSprite.update(elapsed);
                    }
                }
            }

            // Only the focused item's first label line scrolls, using its own marquee state and
            // the item's font.
            if (i == this.focusedItem && this.itemWrappedLabels[i] != null) {
                this.savedTextScrollTimer = this.itemTitleScroll;
                String[] labels;
                if ((labels = this.itemWrappedLabels[i]) != null) {
                    this.savedTextScrollOffset = this.itemScrollX;
                    this.savedTextScrollDirection = this.itemScrollY;
                    this.updateTitleScroll(
                            elapsed,
                            this.getItemFont(i).getStringWidth(labels[0]),
                            this.itemTextWidths[i] - 10
                    );
                    this.itemScrollX = this.savedTextScrollOffset;
                    this.itemScrollY = this.savedTextScrollDirection;
                }
                this.itemTitleScroll = this.savedTextScrollTimer;
            }
        }
        upArrow.update(elapsed);
        downArrow.update(elapsed);

        // In mode 1 each arrow shows frame 2 while scrolling in its direction and frame 0
        // otherwise; in mode 0 handleKey starts frame 1 and it returns to 0 when that animation
        // finishes.
        if (this.layoutMode == 1) {
            int upFrame;
            if ((upFrame = this.scrollState == 2 ? 2 : 0) != upArrow.getFrame()) {
                upArrow.setFrame(upFrame, -1, true);
            }

            int downFrame;
            if ((downFrame = this.scrollState == 1 ? 2 : 0) != downArrow.getFrame()) {
                downArrow.setFrame(downFrame, -1, true);
            }
        } else {
            if (upArrow.isDone()) {
                upArrow.setFrame(0, -1, true);
            }

            if (downArrow.isDone()) {
                downArrow.setFrame(0, -1, true);
            }
        }

        // The returned array is pendingEvent itself, so the next queued event overwrites it.
        if (this.eventPending) {
            this.eventPending = false;
            return this.pendingEvent;
        } else {
            return null;
        }
    }

    /**
     * True while content above is hidden, or while the up arrow still plays its press frame, so
     * the arrow stays drawn until that animation ends.
     */
    private boolean canScrollUp() {
        if (this.contentHeight > this.viewportHeight) {
            if ((this.scrollOffset > 0)) {
                return true;
            } else if (upArrow.getFrame() == 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The same rule as canScrollUp, for content below the viewport and the down arrow.
     */
    private boolean canScrollDown() {
        if (this.contentHeight > this.viewportHeight) {
            if ((this.scrollOffset + this.viewportHeight < this.contentHeight)) {
                return true;
            } else if (downArrow.getFrame() == 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Draws frame, title, items and arrows for a menu whose top-left is at xOffset, yOffset; the
     * caller's clip is saved first and restored at the end.
     */
    public final void paintAt(Graphics graphics, int xOffset, int yOffset) {
        // The box border is drawn in the 4 px margin, so the content moves inward.
        if (this.boxed) {
            xOffset += 4;
            yOffset += 4;
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int titleX = 0;
        int titleY = 0;
        int titleWidth = 0;
        int titleHeight = 0;
        int x = xOffset;
        int y = yOffset;
        int width = this.width;
        int height = this.height;

        // clipVisible sets the clip to the menu rectangle for the gradient; the clip is then
        // widened to the whole screen for the solid fill and the centered canvas title image.
        if (this.showFrame && this.clipVisible(x, y, width, height, graphics)) {
            int screenWidth = Device.getWidth();
            int screenHeight = Device.getHeight();
            fillGradient(graphics, x, y, width, height, this.gradientStartColor, this.gradientEndColor, 1);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(2298368);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            if (GameCanvas.titleImage != null) {
                GameCanvas.titleImage.draw(graphics, screenWidth >> 1, screenHeight >> 1);
            }
        }

        if (this.styleId == 8) {
            Device.getWidth();
            Device.getHeight();
            GfxUtil.drawOverlay(-2063597568, 2298368, 3);
        }

        // Wide titles start at the screen origin and span the screen; others use the menu
        // rectangle.
        if (this.hasTitle) {
            if (this.wideTitle) {
                titleX = 0;
                titleY = 0;
                titleWidth = this.screenWidth;
            } else {
                titleX = xOffset;
                titleY = yOffset;
                titleWidth = this.width;
            }
            titleHeight = this.titleBarHeight;
        }

        // The title gradient is drawn only for styles 5 and 8, but any enabled title bar moves the
        // body rectangle below it.
        if (this.hasTitle && this.titleBarEnabled) {
            if (this.clipVisible(titleX, titleY, titleWidth, titleHeight, graphics) && (this.styleId == 5 || this.styleId == 8)) {
                fillGradient(graphics, titleX, titleY, titleWidth, titleHeight, this.titleGradientStartColor, this.titleGradientEndColor, 2);
            }
            y += titleHeight;
            height -= titleHeight;
        }

        if (this.styleId == 5 || this.styleId == 8) {
            int screenWidth = Device.getWidth();
            // The panel is at least 87% of the screen wide and starts no further right than 7%; on
            // a 240 px screen that is at least 208 px from x 16 or less.
            int panelWidth = Math.max(this.width, screenWidth * 87 / 100);
            int panelX = Math.min(xOffset, screenWidth * 7 / 100);
            GfxUtil.drawPanel(graphics, GameCanvas.tileImages, panelX, yOffset, panelWidth, this.height, this.gradientStartColor, this.gradientEndColor);
        }

        if (this.boxed) {
            // A boxed non-wide title sits inside the border, so the border is grown back over it.
            if (!this.wideTitle && this.titleBarEnabled) {
                y -= titleHeight;
                height += titleHeight;
            }

            // Three nested frame rectangles in one color with a fourth in the gradient start color
            // between them, clipped to the border area.
            int borderX = x - 4;
            int borderY = y - 4;
            int borderWidth = width + 8;
            int borderHeight = height + 8;
            int originalClipX = graphics.getClipX();
            int originalClipY = graphics.getClipY();
            int originalClipWidth = graphics.getClipWidth();
            int originalClipHeight = graphics.getClipHeight();
            graphics.setClip(borderX, borderY, borderWidth, borderHeight);
            graphics.setColor(12434963);
            graphics.drawRect(borderX, borderY, borderWidth - 1, borderHeight - 1);
            graphics.drawRect(borderX + 1, borderY + 1, borderWidth - 3, borderHeight - 3);
            graphics.drawRect(borderX + 3, borderY + 3, borderWidth - 7, borderHeight - 7);
            graphics.setColor(this.gradientStartColor);
            graphics.drawRect(borderX + 2, borderY + 2, borderWidth - 5, borderHeight - 5);
            graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
        }

        int contentY = yOffset;
        if (this.hasTitle) {
            int titleTextX = titleX + this.titleOffsetX;
            // The title is drawn only if its rectangle touches the screen; clipVisible clips to
            // it.
            if (this.clipVisible(titleTextX, titleY, titleWidth, this.titleBarHeight, graphics)) {
                if (this.styleId != 5 && this.styleId != 8) {
                    this.paintTitle(graphics, titleTextX, titleY, titleHeight);
                } else {
                    this.paintTitle(graphics, titleTextX, titleY, titleHeight);
                }
            }

            contentY += this.titleBarHeight;
        }

        // Items are clipped to the menu area below the title.
        graphics.setClip(xOffset, contentY, this.width, this.height - this.titleBarHeight);
        // Short content is shifted by the vertical alignment bits; a 150 px viewport holding 90 px
        // moves down 30 px for bit 2.
        if (this.contentHeight < this.viewportHeight) {
            if ((this.alignFlags & 2) != 0) {
                yOffset += this.viewportHeight - this.contentHeight >> 1;
            } else if ((this.alignFlags & 8) != 0) {
                yOffset += this.viewportHeight - this.contentHeight;
            }
        }

        // Style 8 draws no items or arrows.
        if (this.styleId == 8) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }

        // Mode 0 draws only rows that lie entirely inside the viewport; a row partly scrolled out
        // is skipped.
        if (this.layoutMode == 0) {
            for (int i = 0; i < this.itemCount; i++) {
                int itemX = xOffset + this.paddingX + this.itemLayout[i << 2];
                int itemTop = this.itemLayout[(i << 2) + 1] - this.scrollOffset;
                int itemWidth = this.itemLayout[(i << 2) + 2];
                int itemHeight = this.itemLayout[(i << 2) + 3];
                if (itemTop >= 0 && itemTop + itemHeight <= this.viewportHeight) {
                    int itemY = itemTop + (yOffset + this.listTop);
                    if (this.clipVisible(xOffset + this.paddingX, yOffset + this.listTop, this.contentWidth, this.viewportHeight, graphics)) {
                        this.paintItem(graphics, i, itemX, itemY, itemWidth, itemHeight, xOffset);
                    }
                }
            }
        } else if (this.layoutMode == 1) {
            // Mode 1 draws any item overlapping the viewport, and the clip cuts off the parts
            // outside it.
            for (int i = 0; i < this.itemCount; i++) {
                int itemX = this.paddingX + this.itemLayout[i << 2];
                int itemY = this.listTop + this.itemLayout[(i << 2) + 1] - this.scrollOffset;
                int itemWidth = this.itemLayout[(i << 2) + 2];
                int itemHeight = this.itemLayout[(i << 2) + 3];
                if (itemY + itemHeight >= this.listTop && itemY < this.listTop + this.viewportHeight && this.clipVisible(0, yOffset + this.listTop, Device.getWidth(), this.viewportHeight, graphics)) {
                    this.paintItem(graphics, i, xOffset + itemX, yOffset + itemY, itemWidth, itemHeight, xOffset);
                }
            }
        }

        // Arrows are drawn with the caller's clip restored, since they lie outside the list
        // viewport.
        if (this.canScrollUp()) {
            int arrowX = xOffset + this.centerX;
            int arrowY = yOffset + this.upArrowY;
            int drawX = arrowX - (upArrow.getWidth() >> 1);
            int drawY = arrowY - (upArrow.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            upArrow.draw(graphics, drawX + upArrow.getOffsetX(), drawY + upArrow.getOffsetY());
        }
        if (this.canScrollDown()) {
            int arrowX = xOffset + this.centerX;
            int arrowY = yOffset + this.downArrowY;
            int drawX = arrowX - (downArrow.getWidth() >> 1);
            int drawY = arrowY - (downArrow.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            downArrow.draw(graphics, drawX + downArrow.getOffsetX(), drawY + downArrow.getOffsetY());
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void paint(Graphics graphics) {
        paintAt(graphics, this.originX, this.originY);
    }

    /**
     * Type 0 handles a press by game action, type 1 a release, type 3 a raw key code compared with
     * navIndices; any result is queued as the one pending event.
     */
    public final void handleKey(int keyCode, int type) {
        int result = -1;
        if (!this.eventPending) {
            switch (type) {
                case 0: {
                    int action = Device.getGameAction(keyCode);
                    // On a focused mode 0 selector or option item, action 52 steps down and 54
                    // steps up; selectors clamp to 0..count-1 while options wrap, so option 0 of 3
                    // stepped down becomes 2.
                    if (this.layoutMode == 0 && this.focusedItem != -1 && (this.itemTypes[this.focusedItem] == 4 || this.itemTypes[this.focusedItem] == 5)) {
                        int previous = this.itemCurrentIndex[this.focusedItem];
                        if (action == 52) {
                            this.itemCurrentIndex[this.focusedItem]--;
                        } else if (action == 54) {
                            this.itemCurrentIndex[this.focusedItem]++;
                        }

                        if (this.itemTypes[this.focusedItem] == 4) {
                            this.itemCurrentIndex[this.focusedItem] = Math.max(
                                    Math.min(this.itemCurrentIndex[this.focusedItem], this.itemOptionCount[this.focusedItem] - 1),
                                    0
                            );
                        } else {
                            this.itemCurrentIndex[this.focusedItem] = (
                                    this.itemCurrentIndex[this.focusedItem] + this.itemOptionCount[this.focusedItem]
                                    ) % this.itemOptionCount[this.focusedItem];
                        }

                        // An event is queued only when the value actually changed.
                        if (this.itemCurrentIndex[this.focusedItem] != previous) {
                            result = 1;
                        }
                    }

                    // Action 53 activates a type 0 item, or advances a selector or option by one
                    // with wrap-around (step 5 of 5 returns to 0); in mode 1 it reports
                    // navIndices[0] as a key event.
                    if (action == 53) {
                        if (this.layoutMode == 0) {
                            if (this.focusedItem != -1) {
                                if (this.itemTypes[this.focusedItem] == 0) {
                                    result = 1;
                                } else if (this.itemTypes[this.focusedItem] == 5 || this.itemTypes[this.focusedItem] == 4) {
                                    this.itemCurrentIndex[this.focusedItem] = (this.itemCurrentIndex[this.focusedItem] + 1) % this.itemOptionCount[this.focusedItem];
                                    result = 1;
                                }
                            }
                        } else if (this.navIndices[0] != -1) {
                            result = 0;
                            keyCode = this.navIndices[0];
                        }
                    } else if (action == 50) {
                        // Actions 50 and 56 move focus in mode 0 and start held scrolling in mode
                        // 1.
                        if (this.layoutMode == 0) {
                            int target;
                            if ((target = this.previousFocusable(this.focusedItem)) != -1) {
                                this.scrollToItem(target);
                                // The arrow press animation plays only if the list can still
                                // scroll that way after the move.
                                if (this.canScrollUp()) {
                                    upArrow.setFrame(1, 1, true);
                                }

                                this.resetFocusState();
                            }
                        } else if (this.layoutMode == 1) {
                            this.scrollState = 2;
                            this.scrollPhase = 0;
                        }
                    } else if (action == 56) {
                        if (this.layoutMode == 0) {
                            int target;
                            if ((target = this.nextFocusable(this.focusedItem)) != -1) {
                                this.scrollToItem(target);
                                if (this.canScrollDown()) {
                                    downArrow.setFrame(1, 1, true);
                                }

                                this.resetFocusState();
                            }
                        } else if (this.layoutMode == 1) {
                            this.scrollState = 1;
                            this.scrollPhase = 0;
                        }
                    }
                    break;
                }
                // Release: stops scrolling if tick has scrolled since the press; otherwise marks
                // phase 2 so tick scrolls once and stops.
                case 1:
                    if (this.scrollPhase == 1) {
                        this.scrollState = 0;
                    } else {
                        this.scrollPhase = 2;
                        if (this.kineticDisabled) {
                            this.scrollState = 0;
                        }
                    }
                    break;
                case 3:
                    // In mode 0 navIndices[1] queues a key event and navIndices[0] activates the
                    // focused item, advancing a selector or option first; in mode 1 every key is
                    // passed through.
                    if (this.layoutMode == 0) {
                        if (keyCode == this.navIndices[1]) {
                            result = 0;
                        }
                        if (this.focusedItem != -1 && keyCode == this.navIndices[0]) {
                            if (this.itemTypes[this.focusedItem] == 4 || this.itemTypes[this.focusedItem] == 5) {
                                this.itemCurrentIndex[this.focusedItem] = (this.itemCurrentIndex[this.focusedItem] + 1) % this.itemOptionCount[this.focusedItem];
                            }
                            result = 1;
                        }
                    } else {
                        result = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        // Activations report the focused item's value; key events report the possibly rewritten
        // key code.
        if (result != -1) {
            this.eventPending = true;
            this.pendingEvent[0] = result;
            if (result == 1) {
                this.pendingEvent[1] = this.itemValues[this.focusedItem];
            } else {
                this.pendingEvent[1] = keyCode;
            }
        }
    }

    /**
     * Moves focus to the first focusable item at or after itemIndex; in mode 0 the scroll is taken
     * from itemIndex's own row.
     */
    public final void scrollToItem(int itemIndex) {
        this.focusedItem = this.nextFocusable(itemIndex - 1);
        if (this.focusedItem == -1) {
            return;
        }
        // A newly focused label restarts its marquee from the left with no delay.
        this.itemTitleScroll = 0;
        this.itemScrollX = 0;
        this.itemScrollY = 0;
        // Only layoutMode 0 scrolls by rows (no other mode sets rowHeight); others go to the top.
        if (this.layoutMode == 0 && this.contentHeight > this.viewportHeight) {
            // Keeps the target row near the middle; rowHeight 20, 5 visible rows and the item at y
            // 200 (row 10) give scroll row 8, showing rows 8 to 12, and 400 px of content caps it
            // at row 15.
            int scroll = this.scrollOffset / this.rowHeight;
            int lastScrollPos = this.contentHeight / this.rowHeight;
            int itemRow = this.itemLayout[(itemIndex << 2) + 1] / this.rowHeight;
            scroll = Math.max(scroll, itemRow - (this.visibleCount >> 1));
            scroll = Math.min(scroll, itemRow - (this.visibleCount - 1 >> 1));
            scroll = Math.max(scroll, 0);
            scroll = Math.min(scroll, lastScrollPos - this.visibleCount);
            this.scrollOffset = scroll * this.rowHeight;
        } else {
            this.scrollOffset = 0;
        }

        this.itemScrollY = 0;
        this.itemScrollX = 0;
    }

    /**
     * Fills the rectangle with a vertical gradient from the start color to the
     * end color, drawn in horizontal bands of the given height.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int start, int end, int band) {
        // Each band takes start + i * delta / (height - 1) per channel; five 1-px bands with one
        // channel going 0 to 200 get 0, 50, 100, 150, 200, and the last band is cut to fit the
        // height.
        if (start != end) {
            int r0 = (start >> 16) & 0xff;
            int g0 = (start >> 8) & 0xff;
            int b0 = start & 0xff;

            int dr = ((end >> 16) & 0xff) - r0;
            int dg = ((end >> 8) & 0xff) - g0;
            int db = (end & 0xff) - b0;

            for (int i = 0; i < height; i += band) {
                if (i + band > height) {
                    band = height - i;
                }
                g.setColor(
                    r0 + i * dr / (height - 1),
                    g0 + i * dg / (height - 1),
                    b0 + i * db / (height - 1)
                );
                g.fillRect(x, y + i, width, band);
            }
        } else {
            g.setColor(start);
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Public entry to splitLines with no indent; it sets the static wrapFont that splitLines reads
     * and clears.
     */
    public static String[] wrapText(String text, TextFont font, int maxWidth) {
        wrapFont = font;
        return splitLines(text, maxWidth, 0, 0);
    }

    /**
     * Per-item override from itemFonts, else the caption font.
     */
    private TextFont getItemFont(int index) {
        if (this.itemFonts != null && this.itemFonts[index] != null) {
            return this.itemFonts[index];
        } else {
            return this.defaultFont;
        }
    }

    /**
     * Moves the marquee 1 px per 40 ms between -25 and overflow + 25, reversing at each end; paint
     * shifts only for offsets of 0 or more and caps the shift at the overflow, so the text rests
     * about 1 s at each end.
     */
    private void updateTitleScroll(int elapsed, int textWidth, int visibleWidth) {
        int overflow;
        // Text that fits gets offset 0 and its timer stays as it was.
        if ((overflow = textWidth - visibleWidth) <= 0) {
            this.savedTextScrollOffset = 0;
            return;
        }
        overflow += 25;
        this.savedTextScrollTimer -= elapsed;
        // Several steps can be taken in one tick when elapsed exceeds 40 ms.
        while (this.savedTextScrollTimer < 0) {
            if (this.savedTextScrollDirection == 1) {
                this.savedTextScrollOffset++;
            } else {
                this.savedTextScrollOffset--;
            }

            if (this.savedTextScrollOffset > overflow) {
                this.savedTextScrollOffset = overflow;
                this.savedTextScrollDirection = 0;
            } else if (this.savedTextScrollOffset < -25) {
                this.savedTextScrollOffset = -25;
                this.savedTextScrollDirection = 1;
            }
            this.savedTextScrollTimer += 40;
        }
    }

    /**
     * Draws the title icon, then the button-row background behind the text (screen-wide side
     * images for styles 5 and 8), then the text to the right of the icon.
     */
    private void paintTitle(Graphics graphics, int x, int y, int height) {
        int textWidth = this.titleTextWidth;
        int iconWidth = this.titleIconWidth;
        this.paintItemGraphic(graphics, -2, x, y, iconWidth, height);
        if (this.titleLines != null) {
            graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
            if (this.styleId != 5 && this.styleId != 8) {
                GameCanvas.drawButtonRow(graphics, GameCanvas.cornerImages, x, y, iconWidth + textWidth, height);
            } else {
                int screenWidth = Device.getWidth();
                GameCanvas.drawButtonRow(graphics, GameCanvas.sideImages, screenWidth * 7 / 100, y, screenWidth * 87 / 100, height);
            }
        }
        this.paintItemText(graphics, -2, x + iconWidth, y, textWidth, height);
    }

    /**
     * Draws one item at x, y: the focus highlight, then either the column grid or icon, label and
     * value part.
     */
    private void paintItem(Graphics graphics, int index, int x, int y, int width, int height, int xOffset) {
        int textWidth = this.itemTextWidths[index];
        int iconWidth = this.itemIconWidths[index];
        // Mode 1 draws the image inside the text block via indented lines, so a labelled item gets
        // no separate icon column.
        if (this.layoutMode == 1 && textWidth > 0) {
            iconWidth = 0;
        }

        // The focused item gets the button-row images across the content width, or a flat
        // selection-color bar when none are loaded.
        if (this.layoutMode == 0 && index == this.focusedItem || (this.focusedItem == index && this.itemTypes[index] == 6) || (this.layoutMode == 1 && index == this.focusedItem)) {
            if (GameCanvas.buttonImages != null) {
                if (this.layoutMode == 1) {
                    // In mode 1 the clip is widened to the whole screen when the focused first
                    // item is at the top or the focused last item is at the bottom.
                    if ((this.scrollOffset == 0 && this.focusedItem == 0) || (this.scrollOffset >= this.contentHeight - this.viewportHeight && this.focusedItem == this.itemCount - 1)) {
                        graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
                    }
                    GameCanvas.drawButtonRow(graphics, GameCanvas.buttonImages, xOffset + this.paddingX, y + 1, this.paddingX + this.contentWidth, height);
                } else {
                    graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
                    GameCanvas.drawButtonRow(graphics, GameCanvas.buttonImages, xOffset + this.paddingX, y, this.paddingX + this.contentWidth, height);
                }
            } else {
                graphics.setColor(this.selectionColor);
                graphics.fillRect(xOffset + this.paddingX, y - 1, this.contentWidth, height);
            }
        }

        // Grid cells start 5 px into the item and 3 px into each column, with 6 px less than the
        // column width to use; alignment bits place each sprite, image or text block inside its
        // cell.
        if (this.itemTypes[index] == 6) {
            int[] colWidths = this.itemColumnWidths[index];
            int[] rowHeights = this.itemColumnHeights[index];
            int[] colAlignments = this.itemColumnAlignments[index];
            int colCount = colWidths.length;
            int rowCount = rowHeights.length;
            int rowY = y;
            int idx = 0;
            for (int r = 0; r < rowCount; r++) {
                int rowH = rowHeights[r] - 1;
                int cellX = x + 5;
                for (int c = 0; c < colCount; c++) {
                    int cellW = colWidths[c] - 6;
                    int align = colAlignments[c];
                    int drawX = cellX + 3;
                    int drawY = rowY;
                    if (this.itemColumnSprites[index] != null && this.itemColumnSprites[index][idx] != null) {
                        Sprite sprite = this.itemColumnSprites[index][idx];
                        if ((align & 1) != 0) {
                            drawX += cellW - sprite.getWidth() >> 1;
                        } else if ((align & 4) != 0) {
                            drawX += cellW - sprite.getWidth();
                        }

                        if ((align & 2) != 0) {
                            drawY += rowH - sprite.getHeight() >> 1;
                        } else if ((align & 8) != 0) {
                            drawY += rowH - sprite.getHeight();
                        }

                        sprite.draw(graphics, drawX + sprite.getOffsetX(), drawY + sprite.getOffsetY());
                    } else if (this.itemColumnImages[index] != null && this.itemColumnImages[index][idx] != null) {
                        Image img = this.itemColumnImages[index][idx];
                        if ((align & 1) != 0) {
                            drawX += cellW - img.getWidth() >> 1;
                        } else if ((align & 4) != 0) {
                            drawX += cellW - img.getWidth();
                        }

                        if ((align & 2) != 0) {
                            drawY += rowH - img.getHeight() >> 1;
                        } else if ((align & 8) != 0) {
                            drawY += rowH - img.getHeight();
                        }

                        graphics.drawImage(img, drawX, drawY, 20);
                    } else if (this.itemColumnWrapped[index] != null && this.itemColumnWrapped[index][idx] != null) {
                        String[] txt = this.itemColumnWrapped[index][idx];
                        int totalH = txt.length * this.itemLineHeight;
                        if ((align & 2) != 0) {
                            drawY += rowH - totalH >> 1;
                        } else if ((align & 8) != 0) {
                            drawY += rowH - totalH;
                        }

                        // Centered or right-aligned text is placed line by line from each line's
                        // own width.
                        for (String s : txt) {
                            int tx = drawX;
                            if ((align & 5) != 0) {
                                int w = this.itemFont.getStringWidth(s);
                                if ((align & 1) != 0) {
                                    tx += cellW - w >> 1;
                                } else if ((align & 4) != 0) {
                                    tx += cellW - w;
                                }
                            }
                            this.itemFont.drawString(graphics, s, tx, drawY, 20);
                            drawY += this.itemLineHeight;
                        }
                    }
                    cellX += colWidths[c];
                    idx++;
                }
                rowY += rowHeights[r];
            }
            return;
        }

        int imgX = x;
        int textX = x + iconWidth;

        // Right alignment in mode 0 puts the icon after the text at the right edge; in mode 1 the
        // text starts at the left and the icon sits at the right edge.
        if ((this.alignFlags & 4) != 0) {
            if (this.layoutMode == 0) {
                textX = x + width - textWidth - iconWidth;
                imgX = textX + textWidth;
            } else {
                textX = x;
                imgX = x + width - this.itemIconWidths[index];
            }
        }

        this.paintItemGraphic(graphics, index, imgX, y, this.itemIconWidths[index], height);
        this.paintItemText(graphics, index, textX, y, textWidth, height);

        // The option image is centered in its column and the text follows 5 px after it, at the
        // item's right edge or its left edge when right-aligned.
        if (this.itemTypes[index] == 5) {
            int optionTextWidth = this.itemOptionTextWidths[index];
            int imgWidth = this.itemOptionImageWidths[index];
            int optionX = x + width - optionTextWidth - imgWidth;

            if ((this.alignFlags & 4) != 0) {
                optionX = x;
            }

            int sel = this.itemCurrentIndex[index];
            if (this.itemOptionImages[index] != null) {
                Image img;
                if ((img = this.itemOptionImages[index][sel]) != null) {
                    graphics.drawImage(img, optionX + (imgWidth >> 1), y + (height >> 1), 3);
                }
            } else if (this.itemOptionSprites[index] != null) {
                Sprite optionSprite = this.itemOptionSprites[index];
                if (sel != optionSprite.getFrame()) {
                    optionSprite.setFrame(sel, -2, true);
                }

                optionSprite.draw(
                        graphics,
                        optionX + optionSprite.getOffsetX() + (imgWidth - optionSprite.getWidth() >> 1),
                        y + optionSprite.getOffsetY() + (height - optionSprite.getHeight() >> 1)
                );
            }

            if (this.itemOptions[index] != null) {
                TextFont f;
                int txtH = (f = this.getItemFont(index)).getHeight();
                String txt;
                if ((txt = this.itemOptions[index][sel]) != null) {
                    f.drawString(graphics, txt, optionX + imgWidth + 5, y + (height - txtH >> 1), 20);
                }
            }
            return;
        }

        if (this.itemTypes[index] == 4) {
            int selectorX = x + width - this.itemOptionTextWidths[index] - this.itemOptionImageWidths[index];

            if ((this.alignFlags & 4) != 0) {
                selectorX = x;
            }

            // Draws count - 1 bars rising in height; with 5 bars and a 15 px font they are 3, 6,
            // 9, 12 and 15 px, and bars up to the current step get the first color.
            int positionCount = this.itemOptionCount[index] - 1;
            int selectedIndex = this.itemCurrentIndex[index];
            int textHeight = this.getItemFont(index).getHeight();
            for (int i = 1; i <= positionCount; i++) {
                int segX = selectorX + (i - 1) * 10 + 5;
                int bottomY = y + (height + textHeight >> 1);
                int segmentHeight = textHeight * i / positionCount;
                if (selectedIndex >= i) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }

                graphics.fillRect(segX, bottomY - segmentHeight, 9, segmentHeight);
            }
        }
    }

    /**
     * index -2 draws the title icon or sprite; the title clip is widened to the whole screen and
     * restored at the end.
     */
    private void paintItemGraphic(Graphics graphics, int index, int x, int y, int width, int height) {
        boolean isTitle = index == -2;
        int savedClipX = 0;
        int savedClipY = 0;
        int savedClipWidth = 0;
        int savedClipHeight = 0;
        if (isTitle) {
            savedClipX = graphics.getClipX();
            savedClipY = graphics.getClipY();
            savedClipWidth = graphics.getClipWidth();
            savedClipHeight = graphics.getClipHeight();
            graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
        }
        int frame;
        // Mode 0 items choose a frame from focus or image mode, and selectors or options at value
        // 0 use frame 3; mode 1 items and the title always use frame 0.
        if (!isTitle && this.layoutMode != 1) {
            if (this.itemImageMode[index] == 0) {
                frame = this.focusedItem == index ? 1 : 0;
            } else {
                frame = 2;
            }
            if ((this.itemTypes[index] == 5 || this.itemTypes[index] == 4) && this.itemCurrentIndex[index] == 0) {
                frame = 3;
            }
        } else {
            frame = 0;
        }

        Image img = null;
        if (isTitle) {
            img = this.titleIcon;
        } else if (this.itemImages[index] != null) {
            img = this.itemImages[index][frame];
        }

        if (img != null) {
            int x2 = x + (width - img.getWidth() >> 1);
            int y2 = y;
            // Mode 1 centers the image on the block of indented lines, e.g. 3 lines at line height
            // 12 make a 38 px block and a 30 px image moves down 4 px; if all lines sit beside it,
            // it stays at the top.
            if (!isTitle && this.layoutMode != 0) {
                if (this.itemWrappedLabels[index] != null && this.itemWrappedLabels[index].length > this.itemVisibleLines[index]) {
                    int blockHeight = this.itemVisibleLines[index] * (this.itemLineHeight + 1) - 1;
                    if (img.getHeight() > blockHeight) {
                        blockHeight++;
                    }
                    y2 += blockHeight - img.getHeight() >> 1;
                }
            } else {
                y2 += height - img.getHeight() >> 1;
            }
            graphics.drawImage(img, x2, y2, 20);
        }

        Sprite sprite;
        if (isTitle) {
            sprite = this.titleSprite;
        } else {
            sprite = this.itemSprites[index];
        }
        if (sprite != null) {
            if (frame != sprite.getFrame()) {
                sprite.setFrame(frame, -2, true);
            }

            int x2 = x + (width - sprite.getWidth() >> 1);
            int y2 = y;
            if (!isTitle && this.layoutMode != 0) {
                if (this.itemWrappedLabels[index] != null && this.itemWrappedLabels[index].length > this.itemVisibleLines[index]) {
                    int blockHeight = this.itemVisibleLines[index] * (this.itemLineHeight + 1) - 1;
                    if (sprite.getHeight() > blockHeight) {
                        blockHeight++;
                    }
                    y2 += blockHeight - sprite.getHeight() >> 1;
                }
            } else {
                y2 += height - sprite.getHeight() >> 1;
            }

            sprite.draw(graphics, x2 + sprite.getOffsetX(), y2 + sprite.getOffsetY());
        }

        if (isTitle) {
            graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    /**
     * Draws either wrapped mode 1 item lines or one centered line that may scroll as a marquee;
     * index -2 means the title.
     */
    private void paintItemText(Graphics graphics, int index, int x, int y, int width, int height) {
        String[] labels;
        if (index == -2) {
            labels = this.titleLines;
        } else {
            labels = this.itemWrappedLabels[index];
        }

        if (labels != null) {
            // Text starts 5 px inside its area; the right and centered offsets below take those 5
            // px back.
            x += 5;

            int lineHeight = this.itemLineHeight;
            TextFont font = this.itemFont;
            if (index == -2) {
                lineHeight = this.titleLineHeight;
                font = this.titleFont;
            } else if (this.layoutMode == 0) {
                lineHeight = (font = this.getItemFont(index)).getHeight();
            }
            if (index != -2 && this.layoutMode == 1) {
                int step = lineHeight + 1;
                int startY = y;
                int clipY = graphics.getClipY();
                int clipHeight = graphics.getClipHeight();
                int firstVisibleLine = 0;
                if (startY < clipY) {
                    firstVisibleLine = (clipY - startY) / step;
                }

                int afterClip = clipY + clipHeight - (startY + firstVisibleLine * step);
                int visibleLinesCount = (afterClip == 0) ? 0 : ((afterClip - 1) / step) + 1;
                int lastVisibleLine = Math.min(firstVisibleLine + visibleLinesCount, this.itemWrappedLabels[index].length);

                int imageWidth = 0;
                int indentLines = 0;
                if (this.layoutMode == 1) {
                    imageWidth = this.itemIconWidths[index];
                    indentLines = this.itemVisibleLines[index];
                }
                int alignment = this.alignFlags;
                for (int lineIndex = firstVisibleLine; lineIndex < lastVisibleLine; lineIndex++) {
                    String lineText = this.itemWrappedLabels[index][lineIndex];
                    int textX = x;
                    int textY = startY + step * lineIndex;
                    // Lines beside the image are indented by its width, or end before it when
                    // right-aligned.
                    if (lineIndex < indentLines) {
                        if ((alignment & 4) != 0) {
                            textX += width - font.getStringWidth(lineText) - 5 - imageWidth;
                        } else {
                            textX += imageWidth;
                        }
                    } else if ((alignment & 1) != 0) {
                        textX += (width - font.getStringWidth(lineText) >> 1) - 5;
                    } else if ((alignment & 4) != 0) {
                        textX += width - font.getStringWidth(lineText) - 5;
                    }
                    font.drawString(graphics, lineText, textX, textY, 20);
                }
            } else {
                // One line, centered vertically; if it is wider than width - 10 it is clipped to
                // that width and shifted left by the marquee offset, capped at the overflow.
                int textY = y + (height - lineHeight >> 1);
                int textWidth = font.getStringWidth(labels[0]);
                boolean fits = textWidth <= width - 10;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();

                if (!fits) {
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int clipLeft = Math.max(clipX, x);
                    int clipTop = Math.max(clipY, y);
                    graphics.setClip(clipLeft, clipTop, Math.max(clipLeft, Math.min(clipRight, x + (width - 10))) - clipLeft,
                            Math.max(clipTop, Math.min(clipBottom, y + height)) - clipTop);
                    if (index == -2) {
                        if (this.titleScrollOffset >= 0) {
                            x -= Math.min(textWidth - (this.titleTextWidth - 10), this.titleScrollOffset);
                        }
                    } else if (index == this.focusedItem && this.itemScrollX >= 0) {
                        x -= Math.min(textWidth - (this.itemTextWidths[index] - 10), this.itemScrollX);
                    }
                }

                font.drawString(graphics, labels[0], x, textY, 20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Device.reset clears soft keys, so the navigation keys are registered again; mode 1 also
     * returns to the top.
     */
    private void resetFocusState() {
        Device.reset();
        if (this.navIndices[0] != -1) {
            Device.addSoftKey(this.navIndices[0], 0);
        }

        if (this.navIndices[1] != -1) {
            Device.addSoftKey(this.navIndices[1], 0);
        }

        if (this.layoutMode == 1) {
            this.scrollOffset = 0;
        }

        this.itemTitleScroll = 0;
    }

    /**
     * Cyclic search for the first focusable slot after index, checking each slot at most once; -1
     * starts at 0, and with count 4 index 3 tries 0, 1, 2, 3; returns -1 when none qualify.
     */
    private int nextFocusable(int index) {
        if (this.itemCount == 0) {
            return -1;
        }
        int remaining = this.itemCount;
        do {
            index = (index + 1) % this.itemCount;
            int prev = remaining;
            remaining = prev - 1;
            if (prev <= 0) {
                return -1;
            }
        } while (!this.isFocusable(index));
        return index;
    }

    /**
     * Cyclic search backward from index; -1 is treated as 0, so the search starts at the last
     * slot.
     */
    private int previousFocusable(int index) {
        if (this.itemCount == 0) {
            return -1;
        }
        if (index == -1) {
            index = 0;
        }
        int remaining = this.itemCount;
        do {
            index = (index + this.itemCount - 1) % this.itemCount;
            int prev = remaining;
            remaining = prev - 1;
            if (prev <= 0) {
                return -1;
            }
        } while (!this.isFocusable(index));
        return index;
    }

    /**
     * Types 0, 4 and 5 can take focus; empty slots, column grids and other types are skipped.
     */
    private boolean isFocusable(int index) {
        return this.itemTypes[index] == 0 || this.itemTypes[index] == 4 || this.itemTypes[index] == 5;
    }

    // Breaks text into lines no wider than maxWidth using wrapFont; the first
    // indentLines lines are shortened by indent. A literal backslash-n forces a break.
    private static String[] splitLines(String text, int maxWidth, int indent, int indentLines) {
        // '.' and '/' serve as break points inside a word with no spaces.
        char[] breaks = new char[]{'.', '/'};
        TextFont font = wrapFont;
        // Fonts flagged reversed get 2 px less line width.
        int lineLimit = maxWidth - (font.reversed ? 2 : 0);
        int start = 0;
        int segmentEnd = 0;
        int textLen = text.length();
        Vector result = new Vector();
        int lineCount = 0;
        // Empty text yields one empty line, since the loop below never runs.
        if (text.length() == 0) {
            result.addElement(text);
        }

        // Each pass handles one segment up to the next break marker or the end of the text.
        while (segmentEnd < textLen) {
            if ((segmentEnd = text.indexOf("\\n", start)) == -1) {
                segmentEnd = textLen;
            }
            boolean lastLine = false;
            while (!lastLine) {
                int endIndex = start;
                int w = 0;
                int spaceIndex = -1;
                int lineMax = lineLimit;
                // The first indentLines lines lose the indent width.
                if (lineCount < indentLines) {
                    lineMax -= indent;
                }

                // Adds characters until the width goes over the limit, so on overflow endIndex
                // sits one past the last character that fits.
                while (w <= lineMax && endIndex < segmentEnd) {
                    char c = text.charAt(endIndex);
                    w += wrapFont.font.charWidth(c);
                    endIndex++;
                    if (c == ' ') {
                        spaceIndex = endIndex;
                    }
                }
                // The rest of the segment fits, so this is its last line.
                if (endIndex == segmentEnd && w <= lineMax) {
                    lastLine = true;
                } else if (spaceIndex != -1) {
                    endIndex = spaceIndex - 1;
                } else {
                    // No space: the overflowing character is dropped and the line breaks just
                    // after the last '.' or '/', so "abc/def" gives "abc/" and "def"; otherwise it
                    // breaks at the width limit.
                    endIndex--;
                    boolean foundBreak = false;
                    for (int i = endIndex; i > start && !foundBreak; i--) {
                        char c = text.charAt(i);
                        int j = breaks.length;
                        while (--j >= 0 && !foundBreak) {
                            if (c == breaks[j]) {
                                endIndex = i + 1;
                                foundBreak = true;
                            }
                        }
                    }
                }

                result.addElement(text.substring(start, endIndex));
                lineCount++;
                // skip the two-character line break marker or the space at the break
                if (lastLine && endIndex < textLen) {
                    endIndex += 2;
                } else if (spaceIndex != -1) {
                    endIndex++;
                }
                start = endIndex;
            }
        }

        // The Vector is copied into an array and wrapFont cleared, so every call needs wrapFont
        // set again.
        String[] lines = new String[result.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) result.elementAt(i);
        }

        wrapFont = null;
        return lines;
    }

    /**
     * Clears every slot, releasing item, option and column sprites, then releases the title
     * sprite.
     */
    public final void releaseResources() {
        if (this.itemTypes != null) {
            for (int i = 0; i < this.itemCount; i++) {
                this.clearItem(i);
            }
        }
        if (this.titleSprite != null) {
            this.titleSprite.release();
        }
    }

    /**
     * Tests the rectangle against the cached screen size and, as a side effect, replaces the clip
     * with it when it is on screen.
     */
    private boolean clipVisible(int x, int y, int width, int height, Graphics graphics) {
        if (x < this.screenWidth && x + width > 0 && y < this.screenHeight && y + height > 0) {
            graphics.setClip(x, y, width, height);
            return true;
        }

        return false;
    }

    /**
     * Forces focus to itemIndex even when it is not focusable, then sets scroll in proportion to
     * its index; 400 px of content, a 150 px viewport and 11 items put item 5 at 5 * 250 / 10 =
     * 125.
     */
    public final void setFocusedItem(int itemIndex) {
        this.scrollToItem(itemIndex);
        this.focusedItem = itemIndex;

        if (this.contentHeight - this.viewportHeight > 0) {
            this.scrollOffset = itemIndex * (this.contentHeight - this.viewportHeight) / (this.itemCount - 1);
        }
    }
}
