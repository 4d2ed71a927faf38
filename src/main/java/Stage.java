/*
 * Loads levels from packed resources into a grid of 16-bit cells, places multi-cell tile
 * definitions on that grid, keeps sprite groups and a list of render layers, moves sprites pixel
 * by pixel against tiles and other sprites, and runs a byte-coded script that can load maps, spawn
 * and steer sprites and add layers. The constructor must run first: it reads /gameconfig to build
 * the base collision tile set, the /config.pak section table and the per-group image offsets, then
 * loads every image from /img.pak. loadMap rebuilds the grid and returns a level data block that
 * spawnSprites turns into sprites, and script op 40 chains the two. The placement and
 * tile-collision code read cells, tileDefs and tileSets, so they depend on loadMap having filled
 * them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {

    /**
     * Index of the first image of each image group within images, built as running sums in the
     * constructor, so frame f of group g is images[imageOffsets[g] + f].
     */
    private short[] imageOffsets;

    /**
     * Start positions of sections inside /config.pak: loadMap uses entry 1 as the base of tile-set
     * entries, entry 2 as the base of tile-definition entries and entry 3 as the base of
     * sprite-type entries, while level entries are addressed directly by levelIndex.
     */
    private short[] sectionIndex;
    /**
     * Which tile-set entry tileImages and cellFlags were built from; -1 never equals a 5-bit
     * index, so the first loadMap builds them.
     */
    private byte loadedTileSetKey = -1;
    /**
     * Same cache for tileDefs and frameImages. A level's definition index can itself be -1 (no
     * definitions), which matches the initial value, so a first map without definitions skips
     * resetTileDefs.
     */
    private byte loadedScriptKey = -1;
    private Image[] images;

    /**
     * Layers in draw order; addLayer and removeLayer replace the array rather than changing it in
     * place, so an array reference kept by a caller goes stale.
     */
    public Cell[] layers = new Cell[0];
    public byte pivotX, pivotY;
    public byte clipX, clipY;
    public byte baseFrame, frameCount;

    public Sprite[] tileSets;
    /**
     * One image per tile index, in the order the tile-set entry lists them.
     */
    public ImageList tileImages;
    /**
     * Indexed [column][row]. Bits 0-6 hold the tile index, bit 7 the mark from the mark list, bit
     * 8 the high bit of the grid byte, bits 9-12 a 4-bit value field (the tile's cellFlags nibble,
     * a placed definition's index at its anchor, or the definition's value over the rest of its
     * footprint), bits 13 and 14 the two placement flags, and bit 15 marks the anchor cell of a
     * placed definition.
     */
    public short[][] cells;
    /**
     * One 4-bit value per tile index, unpacked from two nibbles per byte; copied into bits 9-12 of
     * each cell and copied back by refreshCell when a placed definition is removed.
     */
    public byte[] cellFlags;
    public short columns, rows;
    public byte tileWidth, tileHeight;
    public int widthPx, heightPx;

    /**
     * Indexed by a definition's type byte; placeTile raises the flag for each type it places.
     * Allocated only for maps that have tile definitions.
     */
    public boolean[] dirtyFlags;
    /**
     * Image i belongs to tile definition i, since both are filled in the same loop.
     */
    public ImageList frameImages;
    /**
     * Nine bytes per definition: bytes 0-6 come from the packed 32-bit word, bytes 7 and 8 from
     * one byte per definition after dataEnd in the level entry.
     */
    public byte[][] tileDefs;
    public Sprite2[] sprites;
    /**
     * Ten groups after resetSpriteGroups. moveSprite treats group 0 as obstacles for every mover,
     * and getSprite addresses a sprite by the packed id group << 8 | index.
     */
    public Sprite2[][] spriteGroups;

    /**
     * Currently loaded script bytes; the last three bytes hold the script's index, its local
     * register count and the count passed to MathUtil.loadStrings for its strings.
     */
    public byte[] scripts;

    /**
     * Scope 0 is the running context: slot 0 the loaded map, 2 the mode written by
     * resizeScriptVars, 6 the target sprite id or layer index, 7 the program counter, 8 the count
     * of executed ops, 9 the wait counter, 11 the comparison result, and slots from 12 on extra
     * values. Scope 1 holds constants, scope 2 the script's locals.
     */
    public short[][] registers = new short[3][];
    public String[][] strings = new String[3][]; // [0]: vars, [1]: const, [2]: script

    /**
     * Written by readVarRef and read by the op that called it, before any later readVarRef
     * overwrites them.
     */
    private int operandType;
    private int operandIndex;

    /**
     * Rebuilds the stage for a level entry of /config.pak and returns its level data block.
     * Layers, sprite groups and cell state are cleared first; tile images and definitions are
     * rebuilt only when the level names a different tile-set or definition entry than the previous
     * load. The entry begins with five unsigned shorts (mark list, placement list, data start,
     * data end, sprite type list), then settings in bytes 10-19 and the cell grid from byte 20.
     */
    public final byte[] loadMap(int levelIndex) {
        clearLayers();
        resetSpriteGroups();
        resetCells();
        sprites = null;

        byte[][] pak = MathUtil.loadPak("/config.pak");
        MathUtil.releasePak();
        // One slot per sprite-type entry after sectionIndex[3]; only types the level lists are
        // filled, the others stay null.
        sprites = new Sprite2[pak.length - sectionIndex[3]];

        // Parse level header
        int offA = MathUtil.readShort(pak[levelIndex], 0) & 0xffff;
        int offB = MathUtil.readShort(pak[levelIndex], 2) & 0xffff;
        int dataStart = MathUtil.readShort(pak[levelIndex], 4) & 0xffff;
        int dataEnd = MathUtil.readShort(pak[levelIndex], 6) & 0xffff;
        int bpos = MathUtil.readShort(pak[levelIndex], 8) & 0xffff;

        // The low five bits pick the tile-set entry; the upper bits of the same byte are used
        // again at the end as the mask for applyTileSets.
        byte tileSetIndex = (byte) (pak[levelIndex][10] & 0x1f);
        if (loadedTileSetKey != tileSetIndex) {
            resetTileImages();
        }
        byte[] tileSetData = pak[sectionIndex[1] + tileSetIndex]; // level tiles

        byte scriptIndex = pak[levelIndex][11];
        if (loadedScriptKey != scriptIndex) {
            resetTileDefs();
        }
        // -1 means the level has no tile definitions, so scriptData stays null and the definition
        // block is skipped.
        byte[] scriptData = scriptIndex != -1 ? pak[sectionIndex[2] + scriptIndex] : null;

        byte[][] spriteData = new byte[pak.length - sectionIndex[3]][]; // level sprites
        System.arraycopy(pak, sectionIndex[3], spriteData, 0, spriteData.length);

        // Read sprites
        int spriteCount = pak[levelIndex][bpos++];
        for (int j = 0; j < spriteCount; j++) {
            byte typeIndex = pak[levelIndex][bpos++];
            sprites[typeIndex] = Sprite2.fromData(
                    spriteData[typeIndex], images, imageOffsets[spriteData[typeIndex][0]]);
        }

        // Still compares against the previous key, because loadedTileSetKey is updated only at the
        // end of this block.
        if (loadedTileSetKey != tileSetIndex) {
            // Read level tile images
            int n = tileSetData[0] & 0xff;
            int entry = 1;
            tileImages = new ImageList();
            for (int i = 0; i < n;) {
                for (int j = 0; j < (tileSetData[entry + 2] & 0xff); j++) {
                    tileImages.add(images[imageOffsets[tileSetData[entry] & 0xff]
                            + (tileSetData[entry + 1] & 0xff) + j]);
                    i++;
                }
                entry += 3;
            }
            // Flags follow as two nibbles per byte, high nibble first: bytes 0xAB and 0xC0 give
            // tile 0 the value 10, tile 1 the value 11 and tile 2 the value 12, and flagPos moves
            // on only after each odd tile.
            int flagPos = entry;
            cellFlags = new byte[n];
            for (int i = 0; i < n; i++) {
                // An exception while reading, for instance when the nibble data ends before n
                // entries, leaves that flag at zero and the loop goes on.
                try {
                    cellFlags[i] = (byte) ((i & 1) == 0 ? (tileSetData[flagPos] & 0xff) >>> 4
                            : tileSetData[flagPos++] & 0xf);
                } catch (Exception e) {
                }
            }
            loadedTileSetKey = tileSetIndex;
        }

        // Read tile definitions
        if (scriptData != null) {
            // Definitions are decoded only when the entry differs from the one already loaded.
            if (loadedScriptKey != scriptIndex) {
                int pos = 1;
                int count = scriptData[0];
                allocTileDefs(count);
                frameImages = new ImageList();
                for (int i = 0; i < count; i++) {
                    // Example: 0x081A2225 decodes to sheet 1, frame 3, width 2 cells, height 1
                    // cell, y offset 4, type 1 and value 5.
                    int def = MathUtil.readInt(scriptData, pos);
                    byte imageIdx = (byte) ((def & 0x78000000) >>> 27);
                    byte frameIdx = (byte) ((def & 0x7f80000) >>> 19);
                    tileDefs[i][0] = imageIdx; // tile sheet index
                    tileDefs[i][1] = frameIdx; // frame within sheet
                    tileDefs[i][2] = (byte) ((def & 0x70000) >>> 16); // width
                    tileDefs[i][3] = (byte) ((def & 0xe000) >>> 13); // height
                    tileDefs[i][4] = (byte) ((def & 0x1f80) >>> 7); // y offset
                    tileDefs[i][5] = (byte) ((def & 0x60) >>> 5); // tile type
                    tileDefs[i][6] = (byte) (def & 0x1f); // tile value
                    frameImages.add(images[imageOffsets[tileDefs[i][0]]
                            + tileDefs[i][1]]);
                    pos += 4;
                }
            }
            // Reallocated for every map with definitions because resetCells set it to null at the
            // top of loadMap.
            dirtyFlags = new boolean[3];
        }
        // Recorded even when the level has no definitions, so a later level with the same index
        // skips the rebuild.
        loadedScriptKey = scriptIndex;

        // Read map dimensions
        pivotX = (byte) ((pak[levelIndex][12] & 0xf0) >>> 4);
        pivotY = (byte) (pak[levelIndex][12] & 0xf);
        clipX = (byte) ((pak[levelIndex][13] & 0xf0) >>> 4);
        clipY = (byte) (pak[levelIndex][13] & 0xf);
        baseFrame = pak[levelIndex][14];
        frameCount = pak[levelIndex][15];
        columns = (short) (pak[levelIndex][16] & 0xff);
        rows = (short) (pak[levelIndex][17] & 0xff);
        tileWidth = pak[levelIndex][18];
        tileHeight = pak[levelIndex][19];
        // Example: 20 columns of 16-pixel tiles give widthPx 320.
        widthPx = columns * tileWidth;
        heightPx = rows * tileHeight;

        // Read cell grid
        this.cells = new short[columns][rows];
        // Grid bytes are stored row by row while cells is indexed [column][row].
        int pos = 20;
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < columns; i++) {
                // Example: byte 0x85 stores tile index 5 and, through its high bit, sets bit 8.
                this.cells[i][j] = (short)(pak[levelIndex][pos] & 0x7f);
                if ((pak[levelIndex][pos++] & 0x80) != 0) {
                    this.cells[i][j] |= (1 << 8);
                }
                // Uses the 7-bit tile index just stored to copy that tile's nibble into bits 9-12.
                this.cells[i][j] |= this.cellFlags[this.cells[i][j] & 0x7f] << 9;
            }
        }

        // Read cell modes
        pos = offA;
        int markCount = MathUtil.readShort(pak[levelIndex], pos);
        pos += 2;
        for (int j = 0; j < markCount; j++) {
            this.cells[pak[levelIndex][pos] & 0xff][pak[levelIndex][pos + 1] & 0xff] |= (1 << 7);
            pos += 2;
        }

        // Read map tile data
        pos = offB;
        int totalEntries = MathUtil.readShort(pak[levelIndex], pos);
        pos += 2;
        // k counts placed tiles, not records, so totalEntries is the sum of numCols * numRows over
        // all records.
        for (int k = 0; k < totalEntries;) {
            int def = pak[levelIndex][pos++];

            // Repeat counts are read unsigned; an absent count means 1.
            int numCols = ((def & 0x80) == 0) ? 1 : pak[levelIndex][pos++] & 0xff;
            int numRows = ((def & 0x40) == 0) ? 1 : pak[levelIndex][pos++] & 0xff;
            int startCol = pak[levelIndex][pos++] & 0xff;
            int startRow = pak[levelIndex][pos++] & 0xff;
            boolean mirrorX = (def & 0x20) != 0;
            boolean mirrorY = (def & 0x10) != 0;
            byte tw = this.tileDefs[def & 0xf][2];
            byte th = this.tileDefs[def & 0xf][3];

            // Example: flag 0x85 with numCols 3, start (2, 4) and a definition 2 cells wide places
            // copies anchored at columns 2, 4 and 6 of row 4, and k grows by 3.
            for (int j2 = 0; j2 < numRows; j2++) {
                int c = startCol;
                for (int i2 = 0; i2 < numCols; i2++) {
                    // The placement flags are written only to each copy's anchor cell, the one
                    // that carries bit 15.
                    placeTile(def & 0xf, c, startRow);
                    setCellMirrorX(mirrorX, c, startRow);
                    setCellMirrorY(mirrorY, c, startRow);
                    c += tw;
                    k++;
                }
                startRow += th;
            }
        }

        // Read map level data
        byte[] data = new byte[dataEnd - dataStart];
        System.arraycopy(pak[levelIndex], dataStart, data, 0, data.length);

        // Read tile simulation data
        if (this.tileDefs != null) {
            int offset = dataEnd;
            for (int i = 0; i < this.tileDefs.length; i++) {
                this.tileDefs[i][7] = (byte) (pak[levelIndex][offset] >> 4 & 0xf);
                this.tileDefs[i][8] = (byte) (pak[levelIndex][offset] & 0xf);
                offset++;
            }
        }

        // Bits 5-7 of byte 10 arrive as mask bits 1-3; mask bit 0 (byte bit 4, which also belongs
        // to the tile-set index) is not examined.
        applyTileSets(pak[levelIndex][10] >> 4);

        MathUtil.loadTarget = 100;

        return data;
    }

    /**
     * Creates the sprites listed in a level data block: byte 0 is the total sprite count, followed
     * by runs of a type byte, a run length and that many (column, row, value) triples. The loop
     * ends once the run lengths add up to the total. Each sprite comes from sprites[type].obtain()
     * and goes into the group named by its own group field.
     */
    public final void spawnSprites(byte[] data) {
        int bpos = 0;
        bpos++;
        int count = data[0] & 0xff;
        int i = count;
        while (i > 0) {
            int type = data[bpos++] & 0xff;
            int groupCount = data[bpos++] & 0xff;
            for (int j = 0; j < groupCount; j++) {
                Sprite2 spr = sprites[type].obtain();
                // Example with 16-pixel tiles: column 3 gives x = (48 + 8) << 8, the column
                // centre; row 2 with a shape-0 box from y 0 and height 24 gives y = 48 - 24 = 24,
                // so the box bottom rests on pixel 48, the bottom edge of row 2.
                spr.setPosition(
                        ((data[bpos++] & 0xff) * tileWidth) + (tileWidth >> 1) << 8,
                        ((data[bpos++] & 0xff) + 1) * tileHeight
                                - (spr.hitbox.getY(0) + spr.hitbox.getHeight(0)) << 8);
                // Low two bits equal to 3 select animation 2; the other six bits, shifted down
                // with the sign kept, become param.
                byte value = data[bpos++];
                spr.priority = 2;
                if ((value & 3) == 3) {
                    spr.setAnimation(2);
                }
                spr.param = (byte) (value >> 2);
                addSprite(spr.group, spr);
            }
            i -= groupCount;
        }
    }

    /**
     * Keeps tileSets[1] to [3] in step with the mask: a set bit creates a missing set by copying
     * tileSets[0] and transforming it with its index and the tile centre in 8-bit fixed point, a
     * clear bit drops the set. An existing set is reused without being transformed again. With
     * 16-pixel tiles the centre passed is (16 << 8) >> 1 = 2048, that is 8 pixels.
     */
    private void applyTileSets(int tileSetMask) {
        for (int i = 1; i < 4; i++) {
            if ((tileSetMask & (1 << i)) != 0) {
                if (this.tileSets[i] == null) {
                    this.tileSets[i] = this.tileSets[0].copy();
                    this.tileSets[i].transform(i,
                            (this.tileWidth << 8) >> 1, (this.tileHeight << 8) >> 1);
                }
            } else {
                this.tileSets[i] = null;
            }
        }
    }

    /**
     * Appends a new Cell bound to this stage and returns it; the new layer gets the highest index.
     */
    public final Cell addLayer() {
        Cell[] newLayers = new Cell[this.layers.length + 1];
        System.arraycopy(this.layers, 0, newLayers, 0, this.layers.length);
        this.layers = newLayers;
        this.layers[this.layers.length - 1] = new Cell(this);
        return this.layers[this.layers.length - 1];
    }

    /**
     * Copies every layer except index into a shorter array, keeping the others in order; later
     * indices shift down by one.
     */
    private void removeLayer(int index) {
        Cell[] newLayers = new Cell[this.layers.length - 1];
        System.arraycopy(this.layers, 0, newLayers, 0, index);
        System.arraycopy(this.layers, index + 1, newLayers, index, newLayers.length - index);
        this.layers = newLayers;
    }

    public final void clearLayers() {
        this.layers = new Cell[0];
    }

    /**
     * Each call clears every layer, offers it every sprite of every group and then draws it, so a
     * sprite is handed to each layer once per frame.
     */
    public final void render(Graphics g) {
        for (int i = 0; i < this.layers.length; i++) {
            this.layers[i].clear();
            for (int j = 0; j < this.spriteGroups.length; j++) {
                for (int k = 0; k < this.spriteGroups[j].length; k++) {
                    this.layers[i].add(this.spriteGroups[j][k]);
                }
            }
            this.layers[i].draw(g);
        }
    }

    /**
     * Dropped together because both are rebuilt from the same tile-set entry.
     */
    private void resetTileImages() {
        this.tileImages = null;
        this.cellFlags = null;
    }

    /**
     * Clears the grid and all its settings, including dirtyFlags, which loadMap reallocates only
     * when the level has tile definitions.
     */
    private void resetCells() {
        this.cells = null;
        this.pivotX = 0;
        this.pivotY = 0;
        this.clipX = 0;
        this.clipY = 0;
        this.baseFrame = 0;
        this.frameCount = 0;
        this.dirtyFlags = null;
        this.columns = 0;
        this.rows = 0;
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.widthPx = 0;
        this.heightPx = 0;
    }

    public final int getTileIndex(int col, int row) {
        return this.cells[col][row] & 0x7f;
    }

    /**
     * Bits 7-8 as 0-3: bit 7 is the mark from the mark list, bit 8 the high bit of the grid byte.
     */
    public final int getCellAttr(int col, int row) {
        return (this.cells[col][row] & 0x180) >>> 7;
    }

    /**
     * Anchor cells (bit 15) answer with their definition's value byte; all others with the 4-bit
     * field in bits 9-12. Example: a cell inside a placed footprint holds the definition's value
     * there, so both branches give that value.
     */
    public final int getCellValue(int col, int row) {
        return (this.cells[col][row] & 0x8000) == 0
                ? (this.cells[col][row] & 0x1e00) >>> 9
                : this.tileDefs[getCellIndex(col, row)][6];
    }

    private void setCellIndex(int tileIdx, int col, int row) {
        this.cells[col][row] = (short) MathUtil.setField(
                this.cells[col][row], tileIdx, 0x1e00, 9);
    }

    /**
     * Restores bits 9-12 to the tile's cellFlags nibble, undoing what placeTile wrote.
     */
    private void refreshCell(int col, int row) {
        setCellIndex(this.cellFlags[getTileIndex(col, row)], col, row);
    }

    public final boolean isOccupied(int col, int row) {
        return (this.cells[col][row] & 0x8000) != 0;
    }

    /**
     * Bits 13-14 as 0-3: 1 when only bit 13 is set, 2 when only bit 14 is set, 3 for both;
     * collidesWithTiles uses it to pick tileSets[kind].
     */
    public final int getCellKind(int col, int row) {
        return (this.cells[col][row] & 0x6000) >>> 13;
    }

    private void setCellMirrorX(boolean mirrored, int col, int row) {
        this.cells[col][row] = (short) MathUtil.setFlag(
                this.cells[col][row], mirrored, 0x4000);
    }

    private void setCellMirrorY(boolean mirrored, int col, int row) {
        this.cells[col][row] = (short) MathUtil.setFlag(
                this.cells[col][row], mirrored, 0x2000);
    }

    /**
     * Reads the same bits 9-12 as getCellValue's field; at an anchor cell they hold the definition
     * index.
     */
    private int getCellIndex(int col, int row) {
        return (this.cells[col][row] & 0x1e00) >>> 9;
    }

    /**
     * Places definition tileIdx with its anchor at (startCol, startRow), or with a negative
     * tileIdx removes the definition anchored there. Either way the cells under the definition's
     * image are then marked dirty on every layer.
     */
    private void placeTile(int tileIdx, int startCol, int startRow) {
        int i;
        int j;
        byte tw, th;
        int lastCol, lastRow;
        if (tileIdx >= 0) {
            // The definition's type byte names which dirtyFlags entry to raise.
            this.dirtyFlags[this.tileDefs[tileIdx][5]] = true;
            tw = this.tileDefs[tileIdx][2];
            th = this.tileDefs[tileIdx][3];
            // The footprint is clipped at the right and bottom edges of the grid; the start cell
            // itself is not range-checked.
            lastCol = Math.min(startCol + tw, this.columns) - 1;
            lastRow = Math.min(startRow + th, this.rows) - 1;
            this.cells[startCol][startRow] = (short) MathUtil.setFlag(
                    this.cells[startCol][startRow], true, 0x8000);
            this.cells[startCol][startRow] = (short) MathUtil.setField(
                    this.cells[startCol][startRow], tileIdx, 0x1e00, 9);
            // The anchor keeps the definition index in bits 9-12; every other covered cell gets
            // the definition's value byte there, which getCellValue then reports.
            for (i = lastRow; i >= startRow; i--) {
                for (j = lastCol; j >= startCol; j--) {
                    if (j == startCol && i == startRow)
                        continue;
                    setCellIndex(this.tileDefs[tileIdx][6], j, i);
                }
            }
        } else {
            // Removal reads the definition index back from the anchor's bits 9-12, clears bit 15
            // and restores every covered cell, the anchor included, from cellFlags.
            tileIdx = getCellIndex(startCol, startRow);
            tw = this.tileDefs[tileIdx][2];
            th = this.tileDefs[tileIdx][3];
            lastCol = Math.min(startCol + tw, this.columns) - 1;
            lastRow = Math.min(startRow + th, this.rows) - 1;
            this.cells[startCol][startRow] = (short) MathUtil.setFlag(
                    this.cells[startCol][startRow], false, 0x8000);
            for (i = lastRow; i >= startRow; i--) {
                for (j = lastCol; j >= startCol; j--) {
                    refreshCell(j, i);
                }
            }
        }
        // The image is centred horizontally over the footprint and its bottom sits y-offset pixels
        // above the footprint's bottom. Example: tileWidth 16, start column 3, width 2, image 24
        // wide: x = 48 + (32 - 24) / 2 = 52, covering columns 52/16 = 3 to 75/16 = 4.
        int iw = this.frameImages.getWidth(tileIdx);
        int ih = this.frameImages.getHeight(tileIdx);
        startCol = startCol * this.tileWidth;
        startCol += this.tileDefs[tileIdx][2] * this.tileWidth - iw >> 1;
        startRow += this.tileDefs[tileIdx][3];
        int iy = startRow * this.tileHeight - ih
                - this.tileDefs[tileIdx][4];
        // Results are clamped to the grid, so an image rising above row 0 or overhanging an edge
        // marks only cells that exist.
        for (i = this.layers.length - 1; i >= 0;) {
            this.layers[i].markDirty(
                    Math.max(startCol / this.tileWidth, 0),
                    Math.max(
                            iy / this.tileHeight, 0),
                    Math.min(
                            (startCol + iw - 1) / this.tileWidth,
                            this.columns - 1),
                    Math.min(
                            (iy + ih - 1) / this.tileHeight,
                            this.rows - 1));
            i--;
        }
    }

    /**
     * Leaves an empty definition table rather than null, so the loop over tileDefs after dataEnd
     * runs zero times.
     */
    private void resetTileDefs() {
        this.frameImages = null;
        allocTileDefs(0);
    }

    private void allocTileDefs(int size) {
        this.tileDefs = new byte[size][9];
    }

    /**
     * Grows the group through Sprite2.resizeArray and stores the sprite at the old length, the
     * index op 58 later reports as length - 1.
     */
    public final void addSprite(int group, Sprite2 sprite) {
        int pos = this.spriteGroups[group].length;
        this.spriteGroups[group] = Sprite2.resizeArray(this.spriteGroups[group], pos, 1);
        this.spriteGroups[group][pos] = sprite;
    }

    /**
     * Shrinks the group at idx through Sprite2.resizeArray.
     */
    public final void removeSpriteAt(int group, int idx) {
        this.spriteGroups[group] = Sprite2.resizeArray(this.spriteGroups[group], idx, -1);
    }

    /**
     * Searches from the last slot down by identity and removes the first match found; a sprite not
     * in the group leaves it unchanged.
     */
    public final void removeSprite(int group, Sprite2 element) {
        int i = this.spriteGroups[group].length;
        do {
            if (i-- <= 0)
                return;
        } while (element != this.spriteGroups[group][i]);
        removeSpriteAt(group, i);
    }

    /**
     * Ten empty groups, so group numbers 0 to 9 are valid for addSprite, getSprite and the
     * scripts.
     */
    private void resetSpriteGroups() {
        this.spriteGroups = new Sprite2[10][0];
    }

    /**
     * Moves a coordinate into the layer's space: adds the layer's x and scroll and subtracts its
     * offset; layerPixelY does the same on y.
     */
    public final int layerPixelX(int baseX, int layer) {
        return baseX + this.layers[layer].x
                - this.layers[layer].offsetX
                + this.layers[layer].scrollX;
    }

    public final int layerPixelY(int baseY, int layer) {
        return baseY + this.layers[layer].y
                - this.layers[layer].offsetY
                + this.layers[layer].scrollY;
    }

    /**
     * Layer numbers past the end give an empty array instead of failing.
     */
    public final Sprite2[] getLayerSprites(int layer) {
        return layer < this.layers.length
                ? this.layers[layer].sprites
                : new Sprite2[0];
    }

    // Moves the sprite by its velocity against tiles and sprites; returns the blocking flags
    public final int moveSprite(Sprite2 sprite, int group, boolean changeDir) {
        // Result bits: 2 blocked moving down, 128 blocked moving up, 8 blocked moving right, 4
        // blocked horizontally otherwise, 16 or 32 when shape 2 or shape 3 was snapped to a
        // surface, 256 blocked by a sprite of the given group. group -1 skips the own-group
        // checks; changeDir also clears velocityX on landing and ends the move at the first block.
        int result = 0;
        boolean stopped;
        boolean standToCrouch;
        boolean crouchToStand;
        int maxBatch;
        int steps;
        int remainX;
        int remainY;
        int prevCellY;
        int prevX;
        int prevY;
        int dx;
        int dy;
        int tx;
        int ty;
        // Landing probe: the sprite is shifted one pixel down to see whether shape 0 would touch
        // mask 3 tiles or group 0 sprites, or shape 1 mask 2 tiles or group 0 shape 1; if so
        // vertical speed is cut and result starts as 2. The pixel is put back either way.
        if (sprite.velocityY > 0) {
            if (Fixed.toInt(sprite.fixedY + sprite.velocityY) > sprite.y) {
                sprite.y++;
                if (collidesWithTiles(sprite, 0, 3, true)
                        || collidesWithAny(sprite, 0,
                        this.spriteGroups[0], 0, true)
                        || collidesWithTiles(sprite, 1, 2, true)
                        || collidesWithAny(sprite, 1,
                        this.spriteGroups[0], 1, true)) {
                    if (changeDir) {
                        sprite.velocityX = 0;
                    }
                    sprite.velocityY = 0;
                    result = 2;
                }
                sprite.y--;
            }
        }
        // When neither whole coordinate would change, nothing is stepped: settle is called and the
        // result so far returned.
        if (!(Fixed.toInt(sprite.fixedX + sprite.velocityX) != sprite.x || Fixed.toInt(sprite.fixedY + sprite.velocityY) != sprite.y)) {
            sprite.settle();
            return result;
        }
        prevX = sprite.fixedX;
        prevY = sprite.fixedY;
        dx = sprite.velocityX;
        dy = sprite.velocityY;
        // The longer axis, in 8-bit fixed units, sets the step count. Example: dx = 640 (2.5
        // pixels), dy = 256: totalSteps = 640, whole part 640 >>> 8 = 2, fraction 128 is nonzero,
        // so hasRemainder is true and remainX and remainY hold what the whole steps leave over.
        int totalSteps = Math.max(Math.abs(dx), Math.abs(dy));
        int stepX = Fixed.divFixed(dx, totalSteps);
        int stepY = Fixed.divFixed(dy, totalSteps);
        boolean hasRemainder = (totalSteps & 255) != 0;
        remainX = 0;
        remainY = 0;
        if (hasRemainder) {
            remainX = dx - (stepX * (totalSteps >>> 8));
            remainY = dy - (stepY * (totalSteps >>> 8));
        }
        stopped = false;
        // Recorded before moving; the snapping blocks after each batch compare these start states
        // with the new ones.
        standToCrouch = collidesWithTiles(sprite, 2, 3, true);
        crouchToStand = collidesWithTiles(sprite, 3, 3, true);
        // maxBatch is how many steps fit inside the larger of hitbox size and tile size on each
        // moving axis, so one straight jump never covers more than that span; an axis without
        // motion does not limit it.
        maxBatch = stepX != 0
                ? (Math
                .max(sprite.hitbox.getWidth(0), this.tileWidth) << 8)
                / Math.abs(stepX)
                : Integer.MAX_VALUE;
        if (stepY != 0) {
            maxBatch = Math
                    .min(
                            maxBatch,
                            (Math
                                    .max(
                                            sprite.hitbox
                                                    .getHeight(0),
                                            this.tileHeight) << 8)
                                    / Math.abs(stepY));
        }
        // One step more than the whole part, carrying the remainder; it adds nothing when there is
        // none. With dx = 512 steps = 3 and the final target is fixedX + 2 * stepX + 0.
        steps = (totalSteps >>> 8) + 1;
        while (true) {
            if (steps <= 0) {
                return result;
            }
            // Each batch first jumps straight to its target; the last batch ends at (batchSteps -
            // 1) steps plus the remainder, so a move that fits in one batch lands exactly on start
            // plus velocity.
            int batchSteps = Math.min(maxBatch, steps);
            if (steps - batchSteps == 0) {
                if (steps == 1 && !hasRemainder) {
                    return result;
                }
                tx = sprite.fixedX + ((batchSteps - 1) * stepX) + remainX;
                ty = sprite.fixedY
                        + ((batchSteps - 1) * stepY)
                        + remainY;
            } else {
                tx = sprite.fixedX + (batchSteps * stepX);
                ty = sprite.fixedY
                        + (batchSteps * stepY);
            }
            sprite.setPosition(tx, ty);
            // The jump is checked with shape 0 against any tile bit (mask -1) and without
            // bit-exact tests; a hit replays the batch one step at a time from prevX and prevY
            // using the exact tests.
            if (collidesWithTiles(sprite, 0, -1, false)
                    || collidesWithAny(sprite, 0,
                    this.spriteGroups[0], 0, false)
                    || (group != -1)
                    && collidesWithAny(sprite, 0,
                    this.spriteGroups[group], 0, false)) {
                sprite.setPosition(prevX, prevY);
                for (int i = 0; i < batchSteps; i++) {
                    // The last step of the last batch uses the remainder in place of a full step,
                    // or is skipped when there is no remainder.
                    if (steps - batchSteps == 0 && i == batchSteps - 1) {
                        if (!hasRemainder) {
                            break;
                        }
                        stepX = remainX;
                        stepY = remainY;
                    }
                    short beforeCellX = sprite.x;
                    short beforeCellY = sprite.y;
                    sprite.moveBy(stepX, stepY);
                    // Despite the names these compare whole-pixel x and y, so the collision checks
                    // run each time the sprite crosses a pixel.
                    boolean cellChanged = sprite.x != beforeCellX;
                    boolean rowChanged = sprite.y != beforeCellY;
                    if (cellChanged || rowChanged) {
                        if (cellChanged) {
                            // -13 clears bits 4 and 8 and -131 clears bits 2 and 128, so a block
                            // reported earlier is dropped once the sprite moves again on that
                            // axis.
                            result &= -13;
                        }
                        if (rowChanged) {
                            result &= -131;
                        }
                        boolean groupBlocked = (group != -1)
                                && collidesWithAny(sprite,
                                0, this.spriteGroups[group],
                                0, true);
                        if (groupBlocked)
                            result |= 256;
                        // Blocked if shape 0 meets group sprites, mask 3 tiles or group 0 sprites,
                        // or, only while y has just grown, shape 1 meets mask 2 tiles or group 0
                        // shape 1; shape 1 never stops upward or purely sideways motion.
                        if (groupBlocked
                                || collidesWithTiles(
                                sprite, 0, 3,
                                true)
                                || collidesWithAny(
                                sprite, 0,
                                this.spriteGroups[0], 0,
                                true)
                                || sprite.y > beforeCellY
                                && (collidesWithTiles(
                                sprite,
                                1,
                                2,
                                true) || collidesWithAny(
                                sprite, 1,
                                this.spriteGroups[0],
                                1, true))) {
                            // The x axis is tried first: undo the x step and, if x had crossed a
                            // pixel and the sprite is now free, report a horizontal block and snap
                            // fixedX to the last whole pixel.
                            sprite.moveBy(-stepX, 0);
                            if (cellChanged
                                    && ((group == -1) || !collidesWithAny(
                                    sprite,
                                    0,
                                    this.spriteGroups[group],
                                    0,
                                    true))
                                    && !collidesWithTiles(
                                    sprite,
                                    0,
                                    3,
                                    true)
                                    && !collidesWithAny(
                                    sprite,
                                    0,
                                    this.spriteGroups[0],
                                    0,
                                    true)
                                    && ((sprite.y <= beforeCellY)
                                    || (!collidesWithTiles(
                                    sprite,
                                    1,
                                    2,
                                    true)
                                    && !collidesWithAny(
                                    sprite,
                                    1,
                                    this.spriteGroups[0],
                                    1, true)))) {
                                result |= (dx > 0) ? 8
                                        : 4;
                                sprite.fixedX = beforeCellX << 8;
                            } else {
                                // Otherwise x is redone and y undone instead, snapping fixedY and
                                // reporting a vertical block; if x had changed and the sprite
                                // still collides, x is undone too, giving blocks on both axes.
                                sprite.moveBy(stepX, -stepY);
                                sprite.fixedY = beforeCellY << 8;
                                result |= (dy > 0) ? 2 : 128;
                                if (cellChanged
                                        && ((group != -1 && collidesWithAny(
                                        sprite,
                                        0,
                                        this.spriteGroups[group],
                                        0,
                                        true))
                                        || collidesWithTiles(
                                        sprite,
                                        0,
                                        3,
                                        true) || collidesWithAny(
                                        sprite, 0,
                                        this.spriteGroups[0],
                                        0, true))) {
                                    sprite.moveBy(
                                            -stepX,
                                            0);
                                    result |= (dx > 0) ? 8
                                            : 4;
                                    sprite.fixedX = beforeCellX << 8;
                                }
                            }
                            // With changeDir the replay and the whole move end after the first
                            // resolved block.
                            stopped = changeDir;
                        }
                    }
                    // An axis's velocity is zeroed whenever its block bits are set; the replay
                    // also ends once both are zero.
                    sprite.velocityX = (result & 12) != 0 ? 0 : dx;
                    sprite.velocityY = (result & 130) != 0 ? 0 : dy;
                    if (sprite.velocityX == 0 && sprite.velocityY == 0 || stopped) {
                        break;
                    }
                }
            }
            if (stopped) {
                return result;
            }
            // prevCellY is the whole y at the start of this batch; the four blocks below compare
            // it with the new y to keep shape 2 and shape 3 on tiles with mask bits 4, 1 and 2.
            prevCellY = Fixed.toInt(prevY);
            // If shape 2 touched mask 3 tiles before and the sprite rose off them, y is walked
            // down pixel by pixel toward the old row looking for a spot where shape 2 touches mask
            // 4 and mask 1 tiles; the pixel above it is kept, result gains 16 and vertical speed
            // is cleared. If none is found y passes prevCellY and the saved position is restored.
            if (standToCrouch
                    && sprite.y < prevCellY) {
                if (!collidesWithTiles(sprite,
                        2, 3, true)) {
                    int savedPosY = sprite.fixedY;
                    sprite.y++;
                    while (sprite.y <= prevCellY) {
                        if (collidesWithTiles(sprite, 2, 4,
                                true)) {
                            if (collidesWithTiles(sprite, 2,
                                    1, true)) {
                                result |= 16;
                                sprite.y--;
                                sprite.fixedY = sprite.y << 8;
                                sprite.velocityY = 0;
                                // After snapping, the sprite is pushed one pixel (256 in fixed
                                // units) against its horizontal direction until shape 0 clears all
                                // mask 3 tiles.
                                while (collidesWithTiles(sprite, 0, 3, true)) {
                                    sprite.moveBy(dx > 0 ? -256 : 256, 0);
                                }
                                break;
                            }
                        }
                        sprite.y++;
                    }
                    if (sprite.y > prevCellY) {
                        sprite.setPosition(sprite.fixedX,
                                savedPosY);
                    }
                }
            }
            // Opposite case: shape 2 was free, moved down and now sits in mask 4 and mask 1 tiles;
            // y is walked up to the first pixel where shape 2 clears mask 3 tiles and snapped
            // there, or restored if the walk passes prevCellY.
            if (!standToCrouch
                    && sprite.y > prevCellY
                    && collidesWithTiles(sprite, 2, 4,
                    true)
                    && collidesWithTiles(sprite, 2, 1,
                    true)) {
                int savedPosY = sprite.fixedY;
                sprite.y--;
                while (sprite.y >= prevCellY) {
                    if (!collidesWithTiles(sprite, 2, 3,
                            true)) {
                        result |= 16;
                        sprite.fixedY = sprite.y << 8;
                        sprite.velocityY = 0;
                        while (collidesWithTiles(sprite, 0,
                                3, true)) {
                            sprite.moveBy(dx > 0 ? -256 : 256,
                                    0);
                        }
                        break;
                    }
                    sprite.y--;
                }
                if (sprite.y < prevCellY) {
                    sprite.setPosition(sprite.fixedX, savedPosY);
                }
            }
            // The same two searches for shape 3, testing mask 4 and mask 2 and reporting 32,
            // without the horizontal push.
            if (crouchToStand
                    && sprite.y < prevCellY) {
                if (!collidesWithTiles(sprite,
                        3, 2, true)) {
                    int savedPosY = sprite.fixedY;
                    sprite.y++;
                    while (sprite.y <= prevCellY) {
                        if (collidesWithTiles(sprite, 3, 4,
                                true)) {
                            if (collidesWithTiles(sprite, 3,
                                    2, true)) {
                                result |= 32;
                                sprite.y--;
                                sprite.fixedY = sprite.y << 8;
                                sprite.velocityY = 0;
                                break;
                            }
                        }
                        sprite.y++;
                    }
                    if (sprite.y > prevCellY) {
                        sprite.setPosition(sprite.fixedX,
                                savedPosY);
                    }
                }
            }
            if (!crouchToStand
                    && sprite.y > prevCellY
                    && collidesWithTiles(sprite, 3, 4,
                    true)
                    && collidesWithTiles(sprite, 3, 2,
                    true)) {
                int savedPosY = sprite.fixedY;
                sprite.y--;
                while (sprite.y >= prevCellY) {
                    if (collidesWithTiles(sprite, 3, 2,
                            true)) {
                        sprite.y--;
                        continue;
                    }
                    result |= 32;
                    sprite.fixedY = sprite.y << 8;
                    sprite.velocityY = 0;
                    break;
                }
                if (sprite.y < prevCellY) {
                    sprite.setPosition(sprite.fixedX, savedPosY);
                }
            }
            // The next batch starts from where this one ended, snapping included.
            prevX = sprite.fixedX;
            prevY = sprite.fixedY;
            steps -= batchSteps;
        }

    }

    /**
     * Both sprites must be solid and own the requested shape before Sprite2.hitTest runs; bitCheck
     * is passed through.
     */
    public static boolean collidesWithSprite(Sprite2 s1, int shape1,
            Sprite2 s2, int shape2, boolean bitCheck) {
        return s1.solid
                && s2.solid
                && shape1 < s1.hitbox.count
                && shape2 < s2.hitbox.count
                && Sprite2.hitTest(s1, shape1, s2, shape2,
                bitCheck);
    }

    public final boolean collidesWithAny(Sprite2 sprite, int shapeIdx,
            Sprite2[] others, int otherShape, boolean bitCheck) {
        return findCollidingIndex(sprite, shapeIdx, others, otherShape,
                bitCheck) >= 0;
    }

    /**
     * Scans from the last element down and returns the first colliding index, so among several
     * hits the highest index wins; the sprite itself is skipped, and -1 comes back for an empty
     * array, a missing shape or a non-solid sprite.
     */
    public final int findCollidingIndex(Sprite2 sprite, int shapeIdx,
            Sprite2[] others, int otherShape, boolean bitCheck) {
        if (shapeIdx < sprite.hitbox.count && sprite.solid) {
            int i = others.length;
            do {
                if (i-- <= 0)
                    return -1;
            } while (sprite == others[i]
                    || !collidesWithSprite(sprite, shapeIdx, others[i],
                    otherShape, bitCheck));
            return i;
        }
        return -1;
    }

    /**
     * Tests one hitbox shape against every cell its box covers, clamped to the grid. A cell counts
     * when the base tile set's value for the cell's value shares a bit with slopeMask (-1 accepts
     * any nonzero value); the set used for the exact test is picked by the kind bits, or by the
     * attribute bits for a kind-0 cell that is not an anchor.
     */
    public final boolean collidesWithTiles(Sprite2 sprite, int shapeIdx,
            int slopeMask, boolean bitCheck) {
        if (shapeIdx < sprite.hitbox.count
                && sprite.hasShape
                && sprite.hitbox.values[shapeIdx] != 0) {
            // Example: tileWidth 16, sprite.x 40, shape x -6 and width 12 give left 34 and columns
            // 34/16 = 2 to 45/16 = 2, a single column.
            int left = sprite.x + sprite.hitbox.getX(shapeIdx);
            int top = sprite.y + sprite.hitbox.getY(shapeIdx);
            int col1 = left / this.tileWidth;
            int row1 = top / this.tileHeight;
            int col2 = (left + sprite.hitbox.getWidth(shapeIdx) - 1)
                    / this.tileWidth;
            int row2 = (top + sprite.hitbox.getHeight(shapeIdx) - 1)
                    / this.tileHeight;
            col1 = Math.max(col1, 0);
            col2 = Math.min(col2, this.columns - 1);
            row1 = Math.max(row1, 0);
            row2 = Math.min(row2, this.rows - 1);
            int tileY = row1 * this.tileHeight;
            for (int r = row1; r <= row2; r++) {
                int tileX = col1 * this.tileWidth;
                for (int col = col1; col <= col2; col++) {
                    int tile = getCellValue(col, r);
                    if ((this.tileSets[0].values[tile] & slopeMask) != 0) {
                        int tileType = getCellKind(col, r);
                        if (tileType == 0 && !isOccupied(col, r)) {
                            tileType = getCellAttr(col, r);
                        }
                        if (Sprite2.overlapsShape(sprite, shapeIdx, this.tileSets[tileType],
                                tile, tileX, tileY, bitCheck)) {
                            return true;
                        }
                    }
                    tileX += this.tileWidth;
                }
                tileY += this.tileHeight;
            }
            return false;
        } else {
            return false;
        }
    }

    public final int getRegister(int scope, int index) {
        return this.registers[scope][index];
    }

    public final String getString(int scope, int index) {
        return this.strings[scope][index];
    }

    public final void setRegister(int scope, int index, int value) {
        // The value is cut to 16 bits by the cast.
        this.registers[scope][index] = (short) value;
    }

    /**
     * Creates a fresh 12-slot context with slot 4 = -3 and slot 0 = -1, loads the scope-0 strings
     * through MathUtil.loadStrings(1), installs the given constants and strings as scope 1, and
     * leaves no script loaded.
     */
    public final void initScriptState(short[] consts, String[] strs) {
        this.registers[0] = new short[12];
        this.registers[0][4] = -3;
        this.registers[0][0] = -1;
        this.strings[0] = MathUtil.loadStrings(1);
        this.registers[1] = consts;
        this.strings[1] = strs;
        unloadScript();
    }

    /**
     * Reloads only when no script is loaded or the loaded one's trailer index differs; scope-2
     * registers and strings are then sized from the trailer and context slots 6-11 are zeroed,
     * restarting the program counter, op count, wait counter and comparison result. Requesting the
     * script already loaded changes nothing.
     */
    public final void loadScript(int scriptIdx) {
        if (this.scripts == null
                || this.scripts[this.scripts.length - 3] != scriptIdx) {
            this.scripts = MathUtil.loadPakEntry("/scripts.pak", scriptIdx);
            this.registers[2] = new short[this.scripts[this.scripts.length - 2]];
            this.strings[2] = MathUtil
                    .loadStrings(this.scripts[this.scripts.length - 1]);
            for (int i = 6; i <= 11; i++) {
                this.registers[0][i] = 0;
            }
        }
    }

    /**
     * runScript treats registers[2] being null as no active script; the mode in slot 2 is reset
     * too.
     */
    public final void unloadScript() {
        this.registers[0][2] = 0;
        this.registers[2] = null;
        this.strings[2] = null;
        this.scripts = null;
    }

    /**
     * Operand byte: top two bits 0-2 read registers[scope][low six bits]; 3 means an immediate
     * whose width comes from bits 4-5: 0 one signed byte, 1 a short, 2 an int, following the
     * operand byte, while width 3 reads nothing and yields 0. Example: 0x45 reads registers[1][5];
     * 0xD0 reads the next two bytes as a short and advances the counter by 3.
     */
    private int readValue(short[] ctx) {
        int pos = ctx[7];
        int op = this.scripts[pos];
        int value = 0;
        pos++;
        // The shift works on the sign-extended byte, and & 3 still yields its top two bits.
        switch (op >> 6 & 3) {
            case 0:
            case 1:
            case 2:
                value = this.registers[op >> 6 & 3][this.scripts[pos
                        - 1] & 63];
                break;
            case 3:
                op = this.scripts[pos - 1];
                switch ((op & 48) >> 4) {
                    case 0:
                        value = this.scripts[pos];
                        ++pos;
                        break;
                    case 1:
                        value = MathUtil.readShort(this.scripts, pos);
                        pos += 2;
                        break;
                    case 2:
                        value = MathUtil.readInt(this.scripts, pos);
                        pos += 4;
                }
        }
        ctx[7] = (short) pos;
        return value;
    }

    /**
     * Scopes 0-2 take a string from the tables; scope 3 is an inline string whose 14-bit length
     * comes from the low six bits of the operand byte and the next byte. Example: 0xC0 0x05
     * followed by five bytes decodes those five bytes through MathUtil.readString and advances the
     * counter by 7.
     */
    private String readString(short[] ctx) {
        String value = "";
        int pos = ctx[7];
        int op = this.scripts[pos];
        pos++;
        switch (op >> 6 & 3) {
            case 0:
            case 1:
            case 2:
                value = this.strings[op >> 6 & 3][this.scripts[pos
                        - 1] & 63];
                break;
            case 3:
                byte[] bytes = new byte[((this.scripts[pos - 1] & 63) << 8 | this.scripts[pos] & 255)];
                pos++;
                System.arraycopy(this.scripts, pos, bytes, 0, bytes.length);
                pos += bytes.length;
                value = MathUtil.readString(bytes);
        }
        ctx[7] = (short) pos;
        return value;
    }

    /**
     * Decodes a one-byte variable reference, scope in the top two bits and index in the low six,
     * and moves the counter past it.
     */
    private void readVarRef(short[] ctx) {
        int pos = ctx[7];
        this.operandType = this.scripts[pos] >> 6 & 3;
        this.operandIndex = this.scripts[pos] & 63;
        ctx[7] = (short) (pos + 1);
    }

    /**
     * Ids pack the group in bits 8-15 and the index in bits 0-7, e.g. 0x0203 is sprite 3 of group
     * 2; ctx[6] and the result of op 58 use this form.
     */
    private Sprite2 getSprite(int id) {
        return this.spriteGroups[id >> 8 & 255][id & 255];
    }

    /**
     * Replaces the context with an array of 12 base slots plus size extra ones, copying the base
     * slots (program counter included) and writing mode into slot 2; the scope-0 strings keep
     * their first entry and gain slen empty slots. Callers must re-read registers[0], since
     * references to the old array no longer reach the live context.
     */
    private void resizeScriptVars(int mode, int size, int slen) {
        short[] bak = new short[12 + size];
        System.arraycopy(this.registers[0], 0, bak, 0, 12);
        bak[2] = (short) mode;
        this.registers[0] = bak;

        String[] strs = new String[1 + slen];
        System.arraycopy(this.strings[0], 0, strs, 0, 1);
        this.strings[0] = strs;
    }

    /**
     * Runs the loaded script until an op yields, returning 0 in every case. A positive wait
     * counter is decremented and the call returns without executing; a negative one, set by op 21,
     * unloads the script. The opcode's range alone decides which operands are read, so unused
     * numbers inside a range still consume their operands and keep the counter aligned; opcodes
     * from 78 up read none.
     */
    public final int runScript() {
        if (this.registers[2] != null) {
            short[] ctx = this.registers[0];
            if (ctx[9] != 0) {
                if (ctx[9] < 0) {
                    unloadScript();
                } else {
                    --ctx[9];
                }
                return 0;
            }
            boolean done = false;
            while (!done) {
                // The counter moves past the opcode first because readVarRef and readValue start
                // at ctx[7].
                int op = this.scripts[ctx[7]];
                ctx[7]++;
                // Ops 0-3 take one variable: 1 decrements it, 2 negates it.
                if (op < 4) {
                    this.readVarRef(ctx);
                    short[] regs = this.registers[this.operandType];
                    switch (op) {
                        case 1:
                            --regs[this.operandIndex];
                            break;
                        case 2:
                            regs[this.operandIndex] = (short) (-regs[this.operandIndex]);
                            break;
                        default:
                    }
                } else if (op < 9) {
                    // Ops 4-8 take a variable and a value; 5 assigns the value.
                    this.readVarRef(ctx);
                    short[] regs = this.registers[this.operandType];
                    int arg = this.readValue(ctx);
                    switch (op) {
                        case 5:
                            regs[this.operandIndex] = (short) arg;
                            break;
                        default:
                    }
                } else if (op < 19) {
                    // Ops 9-18 take a variable and two values: 14 stores their bitwise and, 17
                    // sets or clears the bits given by the second value depending on whether the
                    // first is nonzero.
                    this.readVarRef(ctx);
                    short[] regs = this.registers[this.operandType];
                    int arg = this.readValue(ctx);
                    int arg2 = this.readValue(ctx);
                    switch (op) {
                        case 14:
                            regs[this.operandIndex] = (short) (arg & arg2);
                            break;
                        case 17:
                            regs[this.operandIndex] = (short) MathUtil
                                    .setFlag(regs[this.operandIndex], arg != 0,
                                            arg2);
                            break;
                        default:
                    }
                } else if (op < 28) {
                    // Ops 19-27 take no operands; most act on the target in ctx[6].
                    switch (op) {
                        case 21:
                            // Ends the script: yields with the wait counter at -1, so the next
                            // runScript call unloads it.
                            ctx[9] = -1;
                            done = true;
                            break;
                        case 23:
                            this.removeSpriteAt(ctx[6] >> 8
                                    & 255, ctx[6] & 255);
                            break;
                        case 24:
                            this.removeLayer(ctx[6]);
                            break;
                        case 25:
                            // Shrinks the context back to its base slots, so ctx is re-read.
                            this.resizeScriptVars(0, 0, 0);
                            ctx = this.registers[0];
                            break;
                        case 26:
                            this.getSprite(ctx[6]).animate();
                            break;
                        case 27:
                            this.layers[ctx[6]].reset();
                            break;
                        default:
                    }
                } else if (op < 53) {
                    // Ops 28-52 take one value. The jumps set the counter to it: 29 always, 30 if
                    // the comparison slot is 0, 31 if nonzero, 33 if at most 0, 35 if at least 0.
                    int arg = this.readValue(ctx);
                    switch (op) {
                        case 29:
                            ctx[7] = (short) arg;
                            break;
                        case 30:
                            if (ctx[11] == 0) {
                                ctx[7] = (short) arg;
                            }
                            break;
                        case 31:
                            if (ctx[11] != 0) {
                                ctx[7] = (short) arg;
                            }
                            break;
                        case 33:
                            if (ctx[11] <= 0) {
                                ctx[7] = (short) arg;
                            }
                            break;
                        case 35:
                            if (ctx[11] >= 0) {
                                ctx[7] = (short) arg;
                            }
                            break;
                        case 36:
                            // Waits: the next arg calls only count down before execution resumes.
                            ctx[9] = (short) arg;
                            done = true;
                            break;
                        case 37:
                            ctx[7] = (short) arg;
                            done = true;
                            break;
                        // Yields after switching so the new script starts on the next call.
                        case 39:
                            this.loadScript(arg);
                            done = true;
                            break;
                        // Loads the map, spawns its sprites from the returned data block and
                        // records the map number in slot 0.
                        case 40:
                            this.spawnSprites(this.loadMap(arg));
                            this.registers[0][0] = (short) arg;
                            this.registers[0][5] = -1;
                            break;
                        case 42:
                            this.registers[0][4] = (short) arg;
                            break;
                        case 43:
                            this.registers[0][5] = (short) arg;
                            break;
                        case 44:
                            this.getSprite(ctx[6]).setAnimation(arg);
                            break;
                        case 45:
                            this.getSprite(ctx[6]).nextState = (byte) arg;
                            break;
                        case 46:
                            this.getSprite(ctx[6]).param = (byte) arg;
                            break;
                        // Column in the high byte and row in the low byte; the sprite is centred
                        // on the column with its shape-0 box bottom on the row's bottom edge, as
                        // in spawnSprites.
                        case 47: {
                            Sprite2 spr = this.getSprite(ctx[6]);
                            spr.setPosition(
                                    (arg >>> 8) * this.tileWidth
                                            + (this.tileWidth >> 1) << 8,
                                    ((arg & 255) + 1) * this.tileHeight
                                            - (spr.hitbox.getY(0)
                                            + spr.hitbox.getHeight(0)) << 8);
                            break;
                        }
                        case 48:
                            this.getSprite(ctx[6]).setCell(arg >>> 8,
                                    arg & 255);
                            break;
                        case 49:
                            SoundPlayer.playMusic(arg);
                            break;
                        case 50:
                            this.layers[ctx[6]].setPixelOffset(arg >>> 8,
                                    arg & 255);
                            break;
                        case 51:
                            this.layers[ctx[6]].setIndex(arg);
                            break;
                        case 52:
                            this.removeSpriteAt(arg >>> 8,
                                    arg & 255);
                            break;
                        default:
                    }
                } else if (op < 68) {
                    // Ops 53-67 take two values.
                    int arg = this.readValue(ctx);
                    int arg2 = this.readValue(ctx);
                    switch (op) {
                        case 55:
                            // Comparison: 3 and 5 give -2, so op 33 jumps and op 35 does not.
                            ctx[11] = (short) (arg - arg2);
                            break;
                        case 58:
                            // Spawns a sprite of type arg into group arg2 and leaves its packed id
                            // in slot 11.
                            this.addSprite(arg2, this.sprites[arg].obtain());
                            ctx[11] = (short) (arg2 << 8
                                    | this.spriteGroups[arg2].length
                                    - 1);
                            break;
                        case 61:
                            // Area in cells: signed column and row in the two bytes of arg,
                            // unsigned width and height in arg2; slot 11 becomes 0 on overlap and
                            // -1 otherwise, so op 30 branches on a hit.
                            ctx[11] = (short) (Sprite2.overlapsArea(
                                    this.getSprite(ctx[6]),
                                    0,
                                    (byte) (arg >> 8)
                                            * this.tileWidth,
                                    (byte) arg
                                            * this.tileHeight,
                                    (arg2 >> 8 & 255)
                                            * this.tileWidth,
                                    (arg2 & 255)
                                            * this.tileHeight) ? 0
                                    : -1);
                            break;
                        case 62: {
                            Cell layer = this.addLayer();
                            // Non-positive origins count back from the far edge, x from 176 and y
                            // from MathUtil.clipHeight: arg -40 gives x 136 and a width of 40.
                            // Slot 11 receives the new layer's index.
                            arg = arg > 0 ? arg : 176 + arg;
                            arg2 = arg2 > 0 ? arg2 : arg2 + MathUtil.clipHeight;
                            layer.setOrigin(arg, arg2);
                            layer.setSize(176 - arg, MathUtil.clipHeight - arg2);
                            layer.setScroll(
                                    MathUtil.scrollX,
                                    MathUtil.scrollY);
                            ctx[11] = (short) (this.layers.length - 1);
                            break;
                        }
                        case 66: {
                            Sprite2[] sprs = this.spriteGroups[arg];
                            Sprite2 spr = sprs[arg2];
                            // The target layer's offset follows the sprite's position, 16 pixels
                            // higher.
                            this.layers[ctx[6]]
                                    .setOffset(spr.x,
                                            spr.y - 16);
                            break;
                        }
                        case 67:
                            // Moves the target sprite by whole pixels, turned into 8-bit fixed
                            // units.
                            this.getSprite(ctx[6]).moveBy(
                                    arg << 8, arg2 << 8);
                            break;
                        default:
                    }
                } else if (op < 78) {
                    // Ops 68-77 read their operands per op; unlisted numbers in this range read
                    // none.
                    switch (op) {
                        case 69:
                            this.readVarRef(ctx);
                            this.strings[this.operandType]
                                    [this.operandIndex] = this
                                    .readString(ctx);
                            break;
                        case 71:
                            this.readVarRef(ctx);
                            // Appends to the stored string; a null entry becomes "null" through
                            // String.valueOf.
                            this.strings[this.operandType]
                                    [this.operandIndex] = String
                                    .valueOf(this.strings[this.operandType]
                                            [this.operandIndex])
                                    + this.readString(ctx);
                            break;
                        case 74:
                            // Mode 1 context with two strings read into scope-0 slots 1 and 2.
                            this.resizeScriptVars(1, 0, 2);
                            ctx = this.registers[0];
                            this.strings[0][1] = this
                                    .readString(ctx);
                            this.strings[0][2] = this
                                    .readString(ctx);
                            break;
                        case 75: {
                            // Mode 2: a count n, then n entries of two values and a string; slot
                            // 12 holds n, the values go to slots 13 + 2i and 14 + 2i and the
                            // strings to scope-0 slot 1 + i, hence 2n + 1 extra slots.
                            short mcount = (short) this.readValue(ctx);
                            this.resizeScriptVars(2,
                                    mcount * 2 + 1,
                                    mcount);
                            ctx = this.registers[0];
                            String[] strs = this.strings[0];
                            ctx[12] = mcount;
                            for (int i = 0; i < mcount; i++) {
                                ctx[13 + i * 2] = (short) this
                                        .readValue(ctx);
                                ctx[14 + i * 2] = (short) this
                                        .readValue(ctx);
                                strs[1 + i] = this
                                        .readString(ctx);
                            }
                            break;
                        }
                        case 77:
                            this.readVarRef(ctx);
                            // Copies a string from any table; scope and index are both read as
                            // values.
                            this.strings[this.operandType]
                                    [this.operandIndex] = this
                                    .getString(this
                                            .readValue(ctx), this
                                            .readValue(ctx));
                            break;
                        default:
                    }
                }
                // Counts every executed op, the yielding one included.
                ctx[8]++;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Reads /gameconfig in three sections: a count of 9-byte collision tile records (a byte, an
     * int and four bytes) appended to tileSets[0], a count of section starts for /config.pak, and
     * a count of image-group sizes. Every image is then loaded by index from /img.pak.
     */
    public Stage() {
        int pos = 0;

        byte[] data = MathUtil.loadBytes("/gameconfig");
        int count = data[pos++] & 0xff;
        tileSets = new Sprite[4];
        tileSets[0] = new Sprite();
        for (int i = 0; i < count;) {
            tileSets[0].append(data[pos],
                    MathUtil.readInt(data, pos + 1), new byte[]{
                        data[pos + 5], data[pos + 6], data[pos + 7],
                        data[pos + 8]});
            i++;
            pos += 9;
        }
        count = data[pos++] & 0xff;
        sectionIndex = new short[count];
        for (int i = 0; i < count; i++) {
            sectionIndex[i] = (short) (data[pos++] & 0xff);
        }
        count = data[pos++] & 0xff;
        imageOffsets = new short[count];
        int pi = 0;
        int bi = 0;
        // Offsets are running sums: group sizes 3, 5 and 2 give offsets 0, 3 and 8 and 10 images
        // in all.
        for (; pi < count;) {
            imageOffsets[pi] = (short) bi;
            bi += data[pos++] & 0xff;
            pi++;
        }
        MathUtil.releasePak();

        images = new Image[bi];
        MathUtil.loadPak("/img.pak");
        for (int i = 0; i < images.length; i++) {
            images[i] = MathUtil.loadImage(i);
        }

        // Sprite groups must exist before any map load or script runs.
        resetSpriteGroups();
    }
}
