/*
 * Holds one shared text panel in static fields and draws it on a MIDP Graphics, along with tiled
 * frames, arrow cells and numbers built from image strips. Callers run init once for the fonts and
 * arrow image, then setAreaAndColor to clear old state and fix the area, then setText or
 * setTextWithIndent, which split the text through splitLines into pages of lines. drawPanel shows
 * the current page from the top with page arrows, and scrollPage and resetPage move between pages.
 * drawText instead scrolls the current page upward a little on each call. drawText, drawPanel and
 * drawMoreArrow set the clip back to the full screen before returning.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so only one text area exists at a time and every setter overwrites what
 * the draw methods read.
 */
public final class GraphicsUtil {

    private static Image background = null;
    private static String[] pageTexts = null;

    private static int[] colors = new int[]{0xff0000, 0x00ff00, 0x0000ff,
        0xffff00, 0x00ffff, 0xff00ff, 0x888888, 0xff8844, 0x4488ff, 0x444444

    };
    /**
     * Image strip read by drawArrow and drawMoreArrow through small clips; it stays null if
     * loading fails in init.
     */
    private static Image arrowImage = null;
    private static int frameCount = 0;
    private static int scrollStep = 0;
    private static long timestamp = 0;
    private static Image[] images = null;
    private static String[][] pages = null;
    private static int[] widths = null;
    private static int lineSpacing = 16;
    private static int offset = 0;
    /**
     * Pages of wrapped lines as returned by splitLines, indexed by page and then line; the draw
     * methods and getTitle read the page at pageIndex, so text must be set before drawing.
     */
    private static String[][] lines = null;
    private static int textWidth = -1; // 文字宽度
    private static int areaHeight = -1; // 面板高度
    private static int areaX = -1;
    private static int areaY = -1;
    private static int areaWidth = -1; // 面板宽度
    /**
     * 1 centres each line on the middle of the area; any other value left-aligns at areaX.
     */
    private static int align = 0;
    /**
     * -1 makes the draw methods use white.
     */
    private static int textColor = -1;
    public static Font boldFont = null;
    public static Font font = null;
    /**
     * True once the text split into more than one page; scrollPage does nothing while it is false.
     */
    private static boolean paged = false;
    private static int pageIndex = 0;
    /**
     * Set when pageIndex is on the final page, or when the text fits one page; drawPanel uses it
     * to choose the end arrow.
     */
    private static boolean lastPage = false;
    private static int anchor = -1;
    /**
     * Y of the scrolling text in drawText; setArea starts it at the area bottom, and drawText
     * lowers it on each call so the lines move up.
     */
    private static int textY = 0;
    private static boolean initialized = false;

    /**
     * Must run before any text is set, since splitLines measures with font; a missing arrow image
     * is only printed, leaving arrowImage null.
     */
    public static void init() {
        boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        try {
            arrowImage = Image.createImage("/arrow1.png");
        } catch (Exception e) {
            System.out.println("initTools()" + e);
        }
    }

    /**
     * Calls reset first so nothing from the previous text survives, then fixes the area. setText
     * or setTextWithIndent must follow, as they split against textWidth and areaHeight set here.
     */
    public static void setAreaAndColor(final int x, final int y,
            final int width, final int height, final int anchor,
            final int align, final int color) {
        reset();
        setArea(x, y, width, height, anchor, align);
        textColor = color;
    }

    /**
     * Splits the text into pages that fit the area height: with showNum, 24 pixels are held back,
     * and the page size is the remaining height divided by the line pitch. For example, areaHeight
     * 120, showNum true and a font height of 15 give 96 / 16 = 6 lines per page.
     */
    public static void setTextWithIndent(String text, final boolean showNum) {
        int textHeight = areaHeight;

        if (showNum) {
            textHeight -= 24;
        }
        lines = GraphicsUtil.splitLines(text, textHeight
                / (font.getHeight() + 1), textWidth, font);

        // More than one page turns paging on from the first page; a single page counts as the last
        // page at once.
        if (lines.length > 1) {
            paged = true;
            pageIndex = 0;
        } else {
            lastPage = true;
        }
    }

    /**
     * Passes no page limit, so the text becomes several pages only where it holds backslash-p
     * markers.
     */
    public static void setText(final String source) {
        lines = GraphicsUtil.splitLines(source, -1, textWidth, font);
        if (lines.length > 1) {
            paged = true;
            pageIndex = 0;
        } else {
            lastPage = true;
        }
    }

    /**
     * Goes back to the first page; lastPage is true right away when there is only one page.
     */
    public static void resetPage(int page) {
        pageIndex = 0;
        lastPage = pageIndex == lines.length - 1;
    }

    /**
     * Moves by length pages and clamps to the valid range, so going past either end stops on the
     * first or last page. For example, with three pages at index 2, scrolling by 1 gives 3, which
     * is clamped back to 2, and lastPage stays true.
     */
    public static void scrollPage(final int length) {
        if (paged) {
            pageIndex += length;
            pageIndex = Math.max(0, pageIndex);
            pageIndex = Math.min(lines.length - 1, pageIndex);
            lastPage = pageIndex == lines.length - 1;
        }
    }

    public static boolean isLastPage() {
        return lastPage;
    }

    /**
     * Returns the text before the first colon of the current page's first line, or null when there
     * is no colon or the colon is the first character; for "Coach: well done" it returns "Coach".
     * The page must hold at least one line.
     */
    public static String getTitle() {
        String title = null;
        int index = lines[pageIndex][0].indexOf(":");
        if (index > 0) {
            title = lines[pageIndex][0].substring(0, index);
        }
        return title;
    }

    /**
     * Stores the area, then trims its width so it ends at the screen's right edge: x 200 and width
     * 100 on a 240-wide screen give 40. The trimmed width is also the wrap width, and textY starts
     * at the area bottom so scrolled text enters from below.
     */
    private static void setArea(final int x, final int y, final int width,
            final int height, final int anchor, final int align) {

        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
        GraphicsUtil.anchor = anchor;
        GraphicsUtil.align = align;
        areaWidth = Math.min(areaWidth, SportsCanvas.screenWidth - areaX);
        textWidth = areaWidth;
        textY = areaY + areaHeight;
    }

    /**
     * Clears the per-text state back to its defaults; the fonts and arrowImage set by init are
     * left alone.
     */
    private static void reset() {
        background = null;
        pageTexts = null;
        lastPage = false;
        pageIndex = 0;
        frameCount = 0;
        scrollStep = 0;
        images = null;
        pages = null;
        widths = null;
        lineSpacing = 16;
        offset = 0;
        lastPage = false;
        pageIndex = 0;
        lines = null;
        textWidth = -1;
        areaX = -1;
        areaY = -1;
        areaWidth = -1;
        areaHeight = -1;
        GraphicsUtil.anchor = -1;
        textColor = -1;
        paged = false;
    }

    public static void setCursor(final int step) {
        scrollStep = step;
    }

    /**
     * Draws the current page as a block whose first line sits one line pitch above textY, then
     * moves textY after drawing so repeated calls scroll the text. A line is drawn only when its
     * top lies between one pitch above the area top and the area bottom; the clip hides the rest.
     */
    public static void drawText(final Graphics g, final boolean onlyBottom,
            Image cursor) {
        final int leftX = areaX;
        final int rightX = areaX + areaWidth;
        final int centerX = areaX + (areaWidth >> 1);
        final int topY = areaY;
        final int bottomY = areaY + areaHeight;
        final Font f = font;
        int y = topY;

        final int linePitch = f.getHeight() + 1;
        int lineY = textY - linePitch;
        if (textColor == -1) {
            g.setColor(0xffffff);
        } else {
            g.setColor(textColor);
        }
        g.setFont(f);
        g.setClip(areaX, areaY, areaWidth, areaHeight);

        for (int i = 0; i < lines[pageIndex].length; i++) {
            if (lineY > topY - linePitch && lineY < topY + areaHeight) {
                if (align == 1) {
                    g.drawString(lines[pageIndex][i], centerX, lineY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(lines[pageIndex][i], leftX, lineY, Graphics.LEFT | Graphics.TOP);
                }
            }
            lineY += linePitch;
        }
        if (!onlyBottom) {
            // In normal mode the text moves one pixel per call and stops once textY + (n − 1) ×
            // pitch reaches the area bottom, where n is the page's line count; for 5 lines, pitch
            // 16 and a bottom of 200, it stops at textY 136.
            if (textY + ((lines[pageIndex].length - 1) * linePitch) > bottomY) {
                textY--;
            }
        } else {
            // With onlyBottom set, the text moves two pixels per call while textY + (n + 1) ×
            // pitch is greater than leftX, which holds areaX.
            if (textY + ((lines[pageIndex].length + 1) * linePitch) > leftX) {
                textY -= 2;
            }
            // Once that sum is within leftX + 30, a non-null cursor image is drawn centred in the
            // area, clipped to its own size.
            if (textY + ((lines[pageIndex].length + 1) * linePitch) <= leftX + 30
                    && null != cursor) {
                int cursorCenterX = centerX;
                int cursorCenterY = areaY + (areaHeight / 2);
                int cursorWidth = cursor.getWidth();
                int cursorHeight = cursor.getHeight();

                int cursorX = cursorCenterX - (cursorWidth >> 1);
                int cursorY = cursorCenterY - (cursorHeight >> 1);

                g.setClip(cursorX, cursorY, cursorWidth, cursorHeight);
                g.drawImage(cursor, cursorX, cursorY, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Restores the full-screen clip so later drawing is not cut to the text area.
        g.setClip(0, 0, SportsCanvas.screenWidth, SportsCanvas.screenHeight);
    }

    /**
     * Draws a w×h frame at x,y from a border image cut into equal tiles, with corners taken from
     * the grid corners and edges and the inside repeated from the middle tiles. Each tile is
     * placed by clipping to the target cell and drawing the whole image shifted so the wanted tile
     * lands in that cell. Without an image it fills a blue rectangle with a white outline instead.
     */
    public static void drawFrame(final Graphics g, Image borderImage,
            final int x, final int y, final int w, final int h) {
        if (null == borderImage) {
            g.setColor(0x0044ff);
            g.setClip(0, 0, SportsCanvas.screenWidth, SportsCanvas.screenHeight);
            g.fillRect(x, y, w, h);
            g.setColor(0xffffff);
            g.drawRect(x, y, w, h);
            return;
        }
        // the border image is a 3x3 grid of tiles
        int borderTileWidth = borderImage.getWidth() / 3;
        // Integer division, so a 50-pixel image gives 16-pixel tiles.
        int borderTileHeight = borderImage.getHeight() / 3;
        int step = 0;
        int drawX = x;
        int drawY = y;

        int bottomOffsetX = 0;

        // Both sides are under two tiles: each quarter shows one corner tile, anchored to its
        // frame corner and clipped to half the frame.
        if ((w < 2 * borderTileWidth) && (h < 2 * borderTileHeight)) {
            g.setClip(drawX, drawY, w >> 1, h >> 1);
            g.drawImage(borderImage, drawX, drawY, Graphics.LEFT | Graphics.TOP);

            // Right-anchoring the image at the frame's right edge brings its right tile column
            // under the right half.
            g.setClip(drawX + (w >> 1), drawY, w >> 1, h >> 1);
            g.drawImage(borderImage, drawX + w, drawY, Graphics.RIGHT | Graphics.TOP);

            g.setClip(drawX, drawY + (h >> 1), w >> 1, h >> 1);
            g.drawImage(borderImage, drawX, drawY + h, Graphics.LEFT | Graphics.BOTTOM);

            g.setClip(drawX + (w >> 1), drawY + (h >> 1), w >> 1, h >> 1);
            g.drawImage(borderImage, drawX + w, drawY + h, Graphics.RIGHT | Graphics.BOTTOM);

        } else if (w < 2 * borderTileWidth) { // narrow: left and right columns only
            // Steps down one tile at a time until the bottom tile row is reached; the bottom
            // corners are drawn after the loop.
            for (; drawY < (y + h - borderTileHeight);) {
                int yOffset = 0;
                // the first row uses the top corner tiles
                if (drawY == y) {
                    yOffset = 0;
                } else {
                    yOffset = 1;
                }
                // Height of the last middle tile that would reach into the bottom corner row,
                // which is cut from the clip. With y 0, h 40 and 16-pixel tiles, the bottom row
                // starts at 24, so the tile at 16 is trimmed by 8, down to 8 pixels.
                int triangleHeight = 0;
                if (drawY + borderTileHeight > (y + h - borderTileHeight)) {
                    triangleHeight = ((drawY + borderTileHeight)
                            - (y + h - borderTileHeight));
                }
                // left edge
                g.setClip(drawX, drawY, (w >> 1),
                        borderTileHeight - triangleHeight);
                // yOffset 1 shifts the image up one tile so the middle tile row shows in this
                // cell.
                g.drawImage(borderImage, drawX, drawY - (yOffset * borderTileHeight),
                        Graphics.LEFT | Graphics.TOP);

                // right edge
                g.setClip(drawX + (w >> 1), drawY, (w >> 1), borderTileHeight
                        - triangleHeight);
                g.drawImage(borderImage, drawX + w,
                        (drawY - (yOffset * borderTileHeight)), Graphics.RIGHT | Graphics.TOP);

                drawY += borderTileHeight;
            }

            // left bottom
            g.setClip(x, y + h - borderTileHeight, (w >> 1), borderTileHeight);
            // Shifting the image up two tiles from the bottom cell brings its bottom tile row into
            // view.
            g.drawImage(borderImage, x, y + h - borderTileHeight
                    - (2 * borderTileHeight), Graphics.LEFT | Graphics.TOP);

            // right bottom
            g.setClip(x + (w >> 1), y + h - borderTileHeight, (w >> 1),
                    borderTileHeight);
            g.drawImage(borderImage, x + w, y + h, Graphics.RIGHT | Graphics.BOTTOM);

        } else if (h < 2 * borderTileHeight) {
            // Walks across one tile at a time until the right corner column; the clip height is
            // half the frame, so the top and bottom halves each show their own tile row.
            for (; drawX < (x + w - borderTileWidth);) {
                int trigleWeight = 0;
                // overlap with the right corner
                if (drawX + borderTileWidth > x + w - borderTileWidth) {
                    trigleWeight = (drawX + borderTileWidth)
                            - (x + w - borderTileWidth);
                }
                int xOffset = 0;
                // the first column uses the left corner tiles
                if (drawX == x) {
                    xOffset = 0;
                } else {
                    xOffset = 1;
                }
                // top edge
                g.setClip(drawX, drawY, borderTileWidth, h >> 1);
                // xOffset 1 shifts the image left one tile so the middle tile column shows.
                g.drawImage(borderImage, drawX - (xOffset * borderTileWidth), drawY,
                        Graphics.LEFT | Graphics.TOP);
                // bottom edge
                g.setClip(drawX, drawY + (h >> 1), borderTileWidth, h >> 1);
                // Bottom-anchoring at drawY + h brings the image's bottom tile row into the lower
                // half.
                g.drawImage(borderImage, drawX - (xOffset * borderTileWidth),
                        (drawY + h), Graphics.LEFT | Graphics.BOTTOM);

                drawX += borderTileWidth;
            }

            // top right
            g.setClip(x + w - borderTileWidth, y, borderTileWidth, h >> 1);
            // Right-anchoring at the frame's right edge shows the right tile column.
            g.drawImage(borderImage, x + w, y, Graphics.RIGHT | Graphics.TOP);

            // bottom right
            g.setClip(x + w - borderTileWidth, y + (h >> 1), borderTileWidth,
                    h >> 1);
            g.drawImage(borderImage, x + w, y + h, Graphics.RIGHT | Graphics.BOTTOM);

        } else {
            // Fills every row above the bottom row: the inner loop lays the left and middle
            // columns, then the right column is drawn and drawX goes back to x for the next row.
            while (drawY < (y + h - borderTileHeight)) {
                // xOffset picks the tile row here: 0 for the top row, 1 for every later row.
                int xOffset = 0;
                // the first row uses the top tiles
                if (drawY == y) {
                    xOffset = 0;
                } else {
                    xOffset = 1;
                }
                for (; drawX < (x + w - borderTileWidth);) {
                    int trigleWeight = 0;
                    // overlap with the right column
                    if (drawX + borderTileWidth > x + w - borderTileWidth) {
                        trigleWeight = (drawX + borderTileWidth)
                                - (x + w - borderTileWidth);
                    }
                    // yOffset picks the tile column: 0 for the left column, 1 for the rest.
                    int yOffset = 0;
                    // the first column uses the left tiles
                    if (drawX == x) {
                        yOffset = 0;
                    } else {
                        yOffset = 1;
                    }
                    // The clip is narrowed by trigleWeight so the last middle tile stops where the
                    // right column starts; with x 0, w 50 and 16-pixel tiles, the tile at 32 is
                    // cut to 2 pixels.
                    g.setClip(drawX, drawY, borderTileWidth - trigleWeight,
                            borderTileHeight);
                    g.drawImage(borderImage, drawX - (yOffset * borderTileWidth),
                            drawY - (xOffset * borderTileHeight), Graphics.LEFT | Graphics.TOP);
                    drawX += borderTileWidth;
                }

                int triangLeHeight = 0;
                if (drawY + borderTileHeight > (y + h - borderTileHeight)) {
                    triangLeHeight = ((drawY + borderTileHeight)
                            - (y + h - borderTileHeight));
                }
                // right edge
                g.setClip(x + w - borderTileWidth, drawY, borderTileWidth,
                        borderTileHeight - triangLeHeight);
                // The image is placed three tiles left of the frame's right edge so its third
                // column lands in the right column cell.
                g.drawImage(borderImage, x + w - borderTileWidth
                        - (2 * borderTileWidth), drawY
                        - (xOffset * borderTileHeight), Graphics.LEFT | Graphics.TOP);

                drawY += borderTileHeight;
                drawX = x;
            }
            // bottom row
            while (drawX < (x + w - borderTileWidth)) {
                int yOffset = 0;
                // the first column uses the left tiles
                if (drawX == x) {
                    yOffset = 0;
                } else {
                    yOffset = 1;
                }
                int trigleWeight = 0;
                // overlap with the bottom-right corner
                if (drawX + borderTileWidth > x + w - borderTileWidth) {
                    trigleWeight = (drawX + borderTileWidth)
                            - (x + w - borderTileWidth);
                }
                g.setClip(drawX, y + h - borderTileHeight,
                        borderTileWidth - trigleWeight, borderTileHeight);
                g.drawImage(borderImage, drawX - (yOffset * borderTileWidth),
                        y + h - borderTileHeight - (2 * borderTileHeight), Graphics.LEFT | Graphics.TOP);
                drawX += borderTileWidth;
            }

            // bottom-right corner
            g.setClip(x + w - borderTileWidth, y + h - borderTileHeight,
                    borderTileWidth, borderTileHeight);
            g.drawImage(borderImage, x + w - borderTileWidth - (2 * borderTileWidth),
                    y + h - borderTileHeight - (2 * borderTileHeight), Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the current page from the area top down, one line per pitch, leaving 12 pixels at the
     * top for the up arrow when pageArrow is set. The up arrow is drawn before the area clip is
     * set, so passing false to drawArrow does not leave its small clip in place. At the bottom,
     * the last page gets the end arrow only with useEndArrow, and the other pages of paged text
     * get the more arrow.
     */
    public static void drawPanel(final Graphics g, final boolean useEndArrow,
            final boolean pageArrow) {
        final int leftX = areaX;
        final int rightX = areaX + areaWidth;
        final int centerX = areaX + (areaWidth >> 1);
        final int topY = areaY;
        final int bottomY = areaY + areaHeight;
        int y = topY;
        if (pageArrow) {
            y = y + 12;
        }
        final Font f = font ;
        final int linePitch = f.getHeight() + 1;
        int pageY = leftX;
        int lineY = bottomY - linePitch;
        if (textColor == -1) {
            g.setColor(0xffffff);
        } else {
            g.setColor(textColor);
        }
        g.setFont(f);
        if (pageArrow && paged) {
            if (pageIndex > 0) {
                // The up arrow appears only after the first page, marking that an earlier page
                // exists.
                drawArrow(g, centerX - 6, topY, false);
            }
        }
        lineY -= 16;

        g.setClip(leftX, topY, rightX - leftX, bottomY - topY);

        for (int i = 0; i < lines[pageIndex].length; i++) {
            if (align == 1) {
                g.drawString(lines[pageIndex][i], centerX, y, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(lines[pageIndex][i], pageY, y, Graphics.LEFT | Graphics.TOP);
            }
            y += linePitch;
        }

        if (pageArrow) {
            if (lastPage) {
                if (useEndArrow) {
                    drawMoreArrow(g, centerX - 6, bottomY - 12, true);
                }
            } else if (paged) {
                drawMoreArrow(g, centerX - 6, bottomY - 12, false);
            }
        }
        g.setClip(0, 0, SportsCanvas.screenWidth, SportsCanvas.screenHeight);
    }

    /**
     * Shows the top-left 15×12 part of arrowImage at x,y; with clip false, the clip is left on
     * that box for the caller to replace.
     */
    public static void drawArrow(Graphics g, final int x, final int y,
            final boolean clip) {
        g.setClip(x, y, 15, 12);
        g.drawImage(arrowImage, x, y, Graphics.LEFT | Graphics.TOP);
        if (clip) {
            g.setClip(0, 0, SportsCanvas.screenWidth, SportsCanvas.screenHeight);
        }
    }

    /**
     * Shows one 12×12 cell of arrowImage at x,y by shifting the image up: direction true shows the
     * cell 24 pixels down the strip, and false shows the cell 12 pixels down.
     */
    public static void drawMoreArrow(Graphics g, final int x, final int y,
            final boolean direction) {
        if (direction) {
            int tempY = y - 24;
            g.setClip(x, y, 12, 12);
            g.drawImage(arrowImage, x, tempY, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setClip(x, y, 12, 12);
            g.drawImage(arrowImage, x, y - 12, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, SportsCanvas.screenWidth, SportsCanvas.screenHeight);
    }

    /**
     * Returns only the first page from splitLines with no page limit, so any text after a
     * backslash-p marker is left out.
     */
    public static String[] wrapText(String text, int width, Font font) {
        // Determine which lines of the value string need to wrap.
        return splitLines(text, -1, width, font)[0];
    }

    /**
     * Breaks text into pages of lines measured to stay under width in font. Each pass takes the
     * text from start up to the nearer of the next backslash-n or backslash-p marker, which the
     * escaped literals match as two characters. It keeps as many whole space-separated words as
     * fit, then moves start past the marker or the breaking space. Pages end at a backslash-p
     * marker or, when maxPageLines is positive, on reaching that many lines; -1 sets no limit. For
     * one two, then a backslash-n marker, then three, with room for both words, the passes give
     * "one two" and "three".
     */
    public static String[][] splitLines(String text, int maxPageLines,
            int width, Font font) {
        int len = text.length();
        Vector allPages = new Vector();
        Vector pageLines = null;
        int start = 0;
        int lineIndex = 0;
        int xOffset = 0;
        int hardBreakIndex = 0;
        int pageBreakIndex = 0;
        String pendingLine;
        do {
            boolean pageBreak = false;
            boolean hardBreak = false;
            boolean xBreak = false;
            if (null == pageLines) {
                if (maxPageLines > 0) {
                    pageLines = new Vector(maxPageLines);
                } else {
                    pageLines = new Vector();
                }
                lineIndex = 0;
            }
            // Marker positions are searched again only once start has reached or passed them.
            if (hardBreakIndex <= start) {
                hardBreakIndex = text.indexOf("\\n", start);
                if (hardBreakIndex == -1) {
                    hardBreakIndex = len;
                }
            }
            if (pageBreakIndex <= start) {
                pageBreakIndex = text.indexOf("\\p", start);
                if (pageBreakIndex == -1) {
                    pageBreakIndex = len;
                }
            }
            int searchStart;
            int breakIndex;
            int textWidthStart;
            if (pageBreakIndex < hardBreakIndex) {
                searchStart = start;
                breakIndex = pageBreakIndex;
                textWidthStart = pageBreakIndex + "\\p".length();
                hardBreak = pageBreak = true;
            } else if (hardBreakIndex < pageBreakIndex) {//hard break first
                searchStart = start;
                breakIndex = hardBreakIndex;
                textWidthStart = hardBreakIndex + "\\n".length();
                hardBreak = true;
            } else {
                searchStart = start;
                breakIndex = len;
                textWidthStart = len;
            }
            // The first candidate line ends at the first space, or at the break position if that
            // comes first.
            int end = text.indexOf(' ', searchStart);
            if (end == -1) {
                end = len;
            }
            end = Math.min(end, breakIndex);
            int lineWidth = xOffset + font.substringWidth(text, start, end - start);
            int lastFitPosition = -1;
            // extend the line word by word while it still fits
            for (; lineWidth < width && end != -1;
                    lineWidth = xOffset + font.substringWidth(text, start, end - start)) {
                // lastFitPosition remembers the longest end that fit; reaching breakIndex stops
                // the search because the marker or the text end closes the line anyway.
                lastFitPosition = end;
                if (lastFitPosition == breakIndex) {
                    break;
                }
                end = text.indexOf(' ', end + 1);
                if (end > breakIndex || end == -1) {
                    end = breakIndex;
                }
            }
            // If no word fits, the line is cut character by character below. If only part fits,
            // the line ends at the last space that fit, that space is skipped, and a pending page
            // break is dropped so the marker is met again on the next pass.
            if (lastFitPosition == -1) {
                xBreak = true;
            } else if (lastFitPosition < breakIndex) {
                breakIndex = lastFitPosition;
                textWidthStart = lastFitPosition + 1;
                hardBreak = true;
                pageBreak = false;
            }
            // Width of the pending line, carried in xOffset when the pass ends without a break.
            int newOffset = xOffset + font.substringWidth(text, start, breakIndex - start);
            pendingLine = text.substring(start, breakIndex);
            if (xBreak) {
                // the first word does not fit: break it character by character
                textWidthStart = start;
                // Grows the prefix one character at a time while it stays under width, and at the
                // first character that does not fit steps back so the next line starts with it.
                while (true) {
                    ++textWidthStart;
                    String str = text.substring(start, textWidthStart);
                    if (font.stringWidth(str) < width) {
                        pendingLine = str;
                        if (textWidthStart < len) {
                            continue;
                        }
                    } else {
                        textWidthStart--;
                    }
                    hardBreak = true;
                    break;
                }
            }
            xOffset = newOffset;
            // A finished line counts toward the page and resets xOffset; reaching maxPageLines
            // forces a page break.
            if (hardBreak) {
                if (pageBreak) {
                    // the pending line is not kept on a page break
                } else {
                    pageLines.addElement(pendingLine);
                }
                pendingLine = null;
                lineIndex++;
                xOffset = 0;
                if (maxPageLines > 0 && lineIndex >= maxPageLines) {
                    pageBreak = true;
                }
            }

            // With a page limit set, a break is dropped while only one line has been counted on
            // the page.
            if (pageBreak && maxPageLines > 0 && lineIndex == 1) {
                pageBreak = false;
            }
            if (pageBreak) {
                allPages.addElement(pageLines);
                pageLines = null;
            }

            start = textWidthStart;
        } while (start < len);

        // When no marker or wrap ended the last line, it is still pending at the text end and is
        // added here with the final page. Empty text with a positive width therefore gives one
        // page holding one empty string.
        if (pageLines != null) {
            if (pendingLine != null) {
                pageLines.addElement(pendingLine);
                pendingLine = null;
            }
            allPages.addElement(pageLines);
        }
        // Copies the Vectors into an array of pages, each sized to its own line count.
        String[][] rslt = new String[allPages.size()][];
        for (int i = 0; i < allPages.size(); i++) {
            Vector c = ((Vector) allPages.elementAt(i));
            int s = c.size();
            rslt[i] = new String[s];
            for (int j = 0; j < s; j++) {
                rslt[i][j] = (String) c.elementAt(j);
            }
        }
        return rslt;
    }

    /**
     * Keeps the last two digits and splits the rest into base-60 seconds and minutes, so a count
     * of hundredths reads as minutes, seconds and hundredths: 12345 gives 45 + 3 × 100 + 2 × 10000
     * = 20345, read as 2:03.45.
     */
    public static int formatTime(int time) {
        int result = 0;

        result += time % 100;
        time /= 100;
        result += (time % 60) * 100;
        time /= 60;
        result += time * 100 * 100;

        return result;
    }

    /**
     * Draws number digit by digit from right to left, using image as a strip of frameCount equal
     * cells, one per digit value. Each cell is clipped and the image shifted so that digit's cell
     * shows. A charCount of -1 counts the digits, and a larger charCount pads with zeros on the
     * left. anchor uses the Graphics anchor bits to place the whole string.
     */
    public static void drawNumber(final Graphics g, final Image image,
            int number, final int frameCount, int charCount,
            final byte[] extension, int padding, final int x, final int y,
            final int anchor) {
        final int charWidth = image.getWidth() / frameCount;
        final int charHeight = image.getHeight();
        int charWidth2 = 0;
        int xPosition = 0;
        int yPosition = 0;
        byte charIndex = 0;
        byte extensionIndex = 0;
        int nextDivideValue = 0;
        // Counts the digits of number; zero still counts as one digit.
        if (charCount == -1) {
            int tempNumber = number;
            charCount = 0;
            do {
                ++charCount;
                tempNumber /= 10;
            } while (tempNumber > 0);
        }

        // extension holds triples of position (counted from the right, starting at 0), cell and y
        // offset; each triple adds one more cell to the width.
        if (extension != null) {
            charCount += extension.length / 3;
        }

        charWidth2 = charWidth + padding;
        charWidth2 = charWidth2 * charCount;

        // xPosition starts at the right edge of the string, since drawing moves left. With 3
        // digits, charWidth 8, padding 1 and LEFT at x 10, the width is 27, so it starts at 37 and
        // the digits land at 28, 19 and 10.
        if ((anchor & 1) == 1) {
            xPosition = x + (charWidth2 >> 1);
        } else if (((anchor & 4) >> 2) == 1) {
            xPosition = x + charWidth2;
        } else if (((anchor & 8) >> 3) == 1) {
            xPosition = x;
        }

        // VCENTER, TOP and BOTTOM place the cell top half a cell up, at y, or a full cell up.
        if (((anchor & 2) >> 1) == 1) {
            yPosition = y - (charHeight >> 1);
        } else if (((anchor & 16) >> 4) == 1) {
            yPosition = y;
        } else if (((anchor & 32) >> 5) == 1) {
            yPosition = y - charHeight;
        }

        int frameIndex = number;
        while (charCount > charIndex) {

            xPosition = xPosition - (charWidth + padding);
            // At the position named by the current triple, that triple's cell is drawn with its y
            // offset in place of a digit and no digit is used up; after the last triple the index
            // stays on it.
            if (extension != null && charIndex == extension[3 * extensionIndex]) {
                g.setClip(xPosition, yPosition + extension[3 * extensionIndex + 2],
                        charWidth, charHeight);
                g.drawImage(image, xPosition - (extension[3 * extensionIndex + 1]
                        * charWidth), yPosition + extension[3 * extensionIndex + 2],
                        Graphics.LEFT | Graphics.TOP);

                ++extensionIndex;
                if (extensionIndex >= extension.length / 3) {
                    extensionIndex--;
                }
                charIndex++;
                continue;
            }
            // number % 10 picks the digit cell; once number reaches 0, the remaining left
            // positions show cell 0.
            frameIndex = (byte) (number % 10);
            g.setClip(xPosition, yPosition, charWidth, charHeight);
            g.drawImage(image, xPosition - (frameIndex * charWidth), yPosition, Graphics.LEFT | Graphics.TOP);
            number /= 10;
            charIndex++;
        }
    }
}
