/*
 * Runs the title or pause menu and two text screens. In state 0 one option image is shown at a
 * time from the current row of option codes. Left and right choose within the row, confirm runs
 * the code through handleAction and may enter another row, and back returns to the row holding the
 * option that opened this one. States 1 and 2 show a text from labels in a Hud, key-scrolled or
 * self-scrolling. Only the main menu builds the intro, which update advances through hero.step and
 * paint draws according to that step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu implements Behavior {
    public byte state;
    public boolean mainMenu;
    /**
     * The shift binds after the subtractions, so this is (screenHeight - 185) / 2; a 208-pixel
     * screen gives 11.
     */
    public static final int menuTop = MathUtil.screenHeight - 18 - 23 - 144 >> 1;
    private Image background;
    private Sprite2 titleSprite;
    private Sprite2 spriteSheet;
    private Sprite2 hero;
    private Sprite2 cursor;
    private ImageList menuItems;
    private Image[] icons;
    /**
     * A key-scrolled text box 164 pixels wide that leaves 74 pixels of screen height for the
     * frame. Flags 0 keep its size fixed and allow a scrollbar.
     */
    private Hud textBox = new Hud(0, 164, MathUtil.screenHeight - 74, 0xff000000, 0xff000000, 0, 0);
    private int textX = MathUtil.originX + 88;
    private int textY = MathUtil.originY + MathUtil.screenHeight - 32;
    /**
     * Row 0 has no opener. Confirming code 0 enters row 1 and code 5 enters row 2, and going back
     * searches for the code that opened the current row.
     */
    private byte[] rowOpeners = {-1, 0, 5};  // Option that opens each row
    /**
     * Option codes for each row; each code also indexes an option image. In the main menu, row 0
     * holds the single code 0; in the pause menu it stays null.
     */
    private byte[][] options;
    private ImageList optionsList;
    private String[] labels;
    private ImageList barImage;
    public byte selRow; // Selected row (which menu level)
    public byte selCol;   // Selected column (which option in the level)
    /**
     * Set when a setting changes, so settings are saved only once, when the row is left with back.
     */
    private boolean dirty = false;

    /**
     * Rebuilds the rows from current settings, so a changed option updates in place. Row 2's first
     * entry is 6 plus setting 42: choosing 6 stores 1 and shows 7, then 8, then 9, and choosing 9
     * stores 0 and shows 6 again.
     */
    private void buildOptions() {
        byte[] items;
        int count;
        if (this.mainMenu) {
            this.options[0] = new byte[1];
            if (Input.getSetting(2) != 0) {
                items = new byte[]{2, 1, 5, 3, 4, 13};
                count = 5;
            } else {
                items = new byte[]{1, 5, 3, 4, 13};
                count = 4;
            }
        } else {
            items = new byte[]{14, 16, 5, 13};
            count = 3;
        }
        items[count] = 13;
        this.options[1] = items;
        byte soundSetting = (byte) (6 + Input.getSetting(42));
        this.options[2] = new byte[]{soundSetting, 12};
    }

    /**
     * Applies one option code and always returns it. Codes 1, 2 and 13 switch screen at once, 3
     * and 4 queue a screen, and 6 to 11 change settings. Moving between rows is left to
     * processInput.
     */
    private int handleAction(int option) {
        int nextScreen;
        switch (option) {
            case 1:  // New game
                // Clears settings 0 to 43, sets two starting values and saves immediately.
                for (int i = 0; i < 44; i++) {
                    Input.setSetting(i, 0);
                }
                Input.setSetting(41, 1);
                Input.setSetting(35, 64);
                Input.saveSettings();
                nextScreen = 6;
                break;
            case 2:  // Continue
                nextScreen = 6;
                break;
            case 3:
                Input.queueScreen(1);
                return option;
            case 4:
                Input.queueScreen(2);
                return option;
            case 6:  // Volume to 33
                Input.setSetting(42, 1);
                SoundPlayer.setVolume(33);
                // The save is deferred through dirty; buildOptions swaps the entry for the next
                // level.
                dirty = true;
                buildOptions();
                return option;
            case 7:  // Volume to 66
                Input.setSetting(42, 2);
                SoundPlayer.setVolume(66);
                dirty = true;
                buildOptions();
                return option;
            case 8:  // Volume to 100
                Input.setSetting(42, 3);
                SoundPlayer.setVolume(100);
                dirty = true;
                buildOptions();
                return option;
            case 9:  // Volume off
                Input.setSetting(42, 0);
                SoundPlayer.setVolume(0);
                dirty = true;
                buildOptions();
                return option;
            case 10:
            case 11:
                // Code 10 stores 1 and code 11 stores 0.
                Input.setSetting(43, 11 - option);
                dirty = true;
                buildOptions();
                return option;
            case 13:  // Back
                nextScreen = 0;
                break;
            default:
                return option;
        }
        Input.changeScreen(nextScreen);
        return option;
    }

    /**
     * In the main menu, takes the intro art from stage map 66: the first layer's image becomes the
     * scrolling background, sprite 43 the title, and two sprites created from sprite 42 the hero
     * and the cursor. Both kinds of menu then load their images and texts from the menu pak.
     */
    public Menu(boolean mainMenu) {
        this.selRow = 0;
        this.selCol = 0;
        this.dirty = false;
        this.mainMenu = mainMenu;
        if (mainMenu) {
            Stage stage = new Stage();
            stage.loadMap(66);
            stage.addLayer();
            stage.layers[0].setSize(stage.widthPx, stage.heightPx);
            this.background = stage.layers[0].image;
            this.titleSprite = stage.sprites[43];
            this.titleSprite.setPosition(58 << 8, 8 * stage.tileHeight + 4 << 8);
            this.spriteSheet = stage.sprites[42];
            this.hero = this.spriteSheet.obtain();
            // The hero starts 16 times velocityY above the screen centre, matching the 16 move
            // calls of update's first phase. On a 208-pixel screen, (104 + 40) >> 4 = 9, so
            // velocityY is 2304 and y starts at 26624 - 36864 = -10240.
            this.hero.velocityY = (MathUtil.screenHeight >> 1) + 40 >> 4 << 8;
            this.hero.setPosition(88 << 8, (MathUtil.screenHeight >> 1 << 8) - (this.hero.velocityY << 4));
            this.cursor = this.spriteSheet.obtain();
            this.cursor.setAnimation(2);
            this.cursor.setPosition(88 << 8, MathUtil.screenHeight << 8);
        }
        MathUtil.loadPak("/menu.pak");
        this.labels = new String[]{MathUtil.readString(MathUtil.readChunk(26)), MathUtil.readString(MathUtil.readChunk(25))};
        this.barImage = new ImageList();
        this.barImage.add(MathUtil.loadImage(24));
        this.optionsList = new ImageList();
        // drawState indexes these 17 images by option code, so every code used in options must
        // stay below 17.
        for (int i = 0; i < 17; i++) {
            this.optionsList.add(MathUtil.loadImage(i));
        }
        this.menuItems = new ImageList();
        this.menuItems.add(MathUtil.loadImage(20));
        this.menuItems.add(MathUtil.loadImage(21));
        this.icons = new Image[5];
        this.icons[0] = MathUtil.loadImage(17);
        this.icons[1] = MathUtil.loadImage(18);
        this.icons[2] = MathUtil.loadImage(19);
        this.icons[3] = MathUtil.loadImage(22);
        this.icons[4] = MathUtil.loadImage(23);
        MathUtil.releasePak();
        this.options = new byte[this.rowOpeners.length][];
        // The pause menu has no row 0, so it starts in row 1 with its text raised to mid-screen.
        if (!mainMenu) {
            this.selRow = 1;
            this.textY = MathUtil.originY + (MathUtil.screenHeight >> 1);
        }
        buildOptions();
        this.loadFrame();
    }

    public Menu() {
        this(true);
    }

    public final void setFrame(int state) {
        this.state = (byte) state;
    }

    /**
     * The mode is set before setText because setText reads it: mode 0 may add a scrollbar, and
     * mode 2 starts the text below the view. State 0 leaves the box empty.
     */
    public final void loadFrame() {
        this.textBox.clearText();
        switch (this.state) {
            case 0:
                return;
            case 1:
                this.textBox.scrollMode = 0;
                this.textBox.setText(this.labels[0]);
                this.textBox.textAnchor = 6;
                return;
            case 2:
                this.textBox.scrollMode = 2;
                this.textBox.setText(this.labels[1]);
                this.textBox.textAnchor = 3;
                return;
        }
    }

    public final void update() {
        switch (this.state) {
            case 0: {
                // The pause menu has no intro, so it only reads the keys, as the text screens do.
                if (!this.mainMenu) {
                    this.processInput();
                    return;
                }
                // Intro timeline driven by hero.step. Steps 1 to 16 move the hero. After that,
                // while the hero is not ready, step is held at 20 so the next frame tries 21
                // again. At step 21 the speed is set to one eighth of the distance to point 2,
                // shifted left 8 bits, sized for the eight moves of steps 21 to 28.
                this.hero.step++;
                if (this.hero.step <= 16) {
                    this.hero.move();
                } else if (this.hero.animate()) {
                    if (this.hero.step == 21) {
                        int[] offsets = this.hero.bounds();
                        this.hero.velocityX = (2 - (this.hero.x + offsets[0])) << 8 >> 3;
                        this.hero.velocityY = (2 - (this.hero.y + offsets[1])) << 8 >> 3;
                    }
                    if (this.hero.step <= 28) {
                        this.hero.move();
                    }
                } else {
                    this.hero.step = 20;
                }
                this.titleSprite.nextFrame();
                this.processInput();
                return;
            }
            default: {
                this.processInput();
                return;
            }
        }
    }

    /**
     * Handles one frame of menu keys and returns the option code confirmed this frame, or -1.
     */
    public final int processInput() {
        int option = -1;
        switch (this.state) {
            case 0:
                // Back fires on key 131072 in any row but row 0, or on the confirm mask while
                // option 12 is selected. Pending settings are saved, then the option that opened
                // the current row is found and selected; from row 2, for example, the search finds
                // code 5 in row 1.
                if (this.selRow != 0 && Input.isPressed(131072) || this.options[this.selRow][this.selCol] == 12 && Input.isPressed(327712)) {
                    if (this.dirty) {
                        this.dirty = false;
                        Input.saveSettings();
                    }
                    boolean found = false;
                    for (byte row = 0; row < this.options.length; row++) {
                        if (this.options[row] != null) {
                            for (byte col = 0; col < this.options[row].length; col++) {
                                if (this.options[row][col] == this.rowOpeners[this.selRow]) {
                                    this.selRow = row;
                                    this.selCol = col;
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                return option;
                            }
                        }
                    }
                    return option;
                }
                // Confirm, or any key in row 0, runs the option; if its code opens a row that
                // exists, that row is entered at column 0. This is how code 0 in row 0 opens row
                // 1.
                if (Input.isPressed(327712) || this.selRow == 0 && Input.isPressed(-1)) {
                    option = this.handleAction(this.options[this.selRow][this.selCol]);
                    for (byte row = 0; row < this.rowOpeners.length; row++) {
                        if (this.options[this.selRow][this.selCol] == this.rowOpeners[row] && this.options[row] != null) {
                            this.selRow = row;
                            this.selCol = 0;
                            return option;
                        }
                    }
                    return option;
                }
                // Left and right wrap around within the row.
                if (Input.isPressed(16400)) {
                    this.selCol--;
                    if (this.selCol < 0) {
                        this.selCol = (byte) (this.options[this.selRow].length - 1);
                    }
                } else if (Input.isPressed(32832)) {
                    this.selCol++;
                    if (this.selCol >= this.options[this.selRow].length) {
                        this.selCol = 0;
                    }
                }
                return option;
            case 1:
            case 2: {
                // Text screens scroll every frame and leave on the back key; the finished signal
                // from advanceScroll is ignored.
                this.textBox.advanceScroll();
                if (Input.isPressed(131072)) {
                    Input.queueScreen(0);
                }
                return option;
            }
        }
        return option;
    }

    public final void paint(Graphics g) {
        switch (this.state) {
            case 0: {
                // The pause menu has no intro and draws only its options.
                if (!this.mainMenu) {
                    this.drawState(g);
                    return;
                }
                Input.fillBackground(g, 0xff000000);
                // Before step 21, only black and the hero are drawn.
                if (this.hero.step >= 21) {
                    g.setClip(MathUtil.originX, MathUtil.originY + menuTop, 176, 144);
                    // Three 288-pixel strips of the background scroll at 2, 4 and 8 pixels a
                    // frame. Each strip is drawn as two pieces, from offset to the end and from
                    // the start to offset, placed side by side so it wraps; at offset 100 the
                    // second piece starts at x 188.
                    int offset = (Input.getFrameCount() << 1) % 288;
                    MathUtil.drawImageRegion(g, this.background, offset, 0, 288 - offset, 64, MathUtil.originX, menuTop + MathUtil.originY);
                    MathUtil.drawImageRegion(g, this.background, 0, 0, offset, 64, MathUtil.originX + 288 - offset, menuTop + MathUtil.originY);
                    offset = (Input.getFrameCount() << 2) % 288;
                    MathUtil.drawImageRegion(g, this.background, offset, 64, 288 - offset, 48, MathUtil.originX, menuTop + MathUtil.originY + 64);
                    MathUtil.drawImageRegion(g, this.background, 0, 64, offset, 48, MathUtil.originX + 288 - offset, menuTop + MathUtil.originY + 64);
                    offset = (Input.getFrameCount() << 3) % 288;
                    MathUtil.drawImageRegion(g, this.background, offset, 112, 288 - offset, 32, MathUtil.originX, menuTop + MathUtil.originY + 112);
                    MathUtil.drawImageRegion(g, this.background, 0, 112, offset, 32, MathUtil.originX + 288 - offset, menuTop + MathUtil.originY + 112);
                    // Two copies 144 pixels apart move with the fastest strip; a copy more than 72
                    // pixels past the left edge jumps 288 to the right.
                    for (int x = 72; x < 288; x += 144) {
                        int drawX = x - offset < -72 ? x - offset + 288 : x - offset;
                        this.spriteSheet.draw(g, MathUtil.originX + drawX, menuTop + MathUtil.originY + 128);
                    }
                    // Draw title sprite
                    this.titleSprite.draw(g, MathUtil.originX, menuTop + MathUtil.originY);
                    offset = (Input.getFrameCount() << 4) % 576;
                    for (int x = 144; x < 576; x += 288) {
                        int drawX = x - offset < -144 ? x - offset + 576 : x - offset;
                        this.spriteSheet.draw(g, MathUtil.originX - 88 + drawX, menuTop + MathUtil.originY + 144 + 4);
                    }
                    Input.setClipToScreen(g);
                    this.cursor.draw(g, MathUtil.originX, MathUtil.originY);
                    this.drawState(g);
                    // Black bars from the top and bottom open over steps 21 to 28; each is (29 -
                    // step) eighths of half the screen. On a 208-pixel screen, step 21 covers the
                    // whole screen and step 25 leaves bars of 52.
                    if (this.hero.step <= 28) {
                        offset = MathUtil.screenHeight >> 1;
                        offset = (8 - this.hero.step + 21) * offset >> 3;
                        MathUtil.fillRect(g, MathUtil.originX, MathUtil.originY, 176, offset, 0xff000000);
                        MathUtil.fillRect(g, MathUtil.originX, MathUtil.originY + MathUtil.screenHeight - offset, 176, offset, 0xff000000);
                    }
                }
                // While the hero moves in, it is drawn twice, with frames 0 and 1 of animation 1;
                // the second copy is shifted down by twice (half screen height minus y).
                if (this.hero.step <= 16) {
                    this.hero.setAnimationFrame(1, 0);
                    this.hero.draw(g, MathUtil.originX, MathUtil.originY);
                    this.hero.setAnimationFrame(1, 1);
                    this.hero.draw(g, MathUtil.originX, MathUtil.originY + ((MathUtil.screenHeight >> 1) - this.hero.y << 1));
                    return;
                }
                this.hero.draw(g, MathUtil.originX, MathUtil.originY);
                return;
            }
            default: {
                this.drawState(g);
                return;
            }
        }
    }

    public final void drawState(Graphics g) {
        switch (this.state) {
            case 0: {
                // Row 0's option blinks, visible on 4 of every 6 frames. Other rows stay visible
                // and add a box image with edge pieces on both sides.
                if (this.selRow != 0 || Input.getFrameCount() % 6 < 4) {
                    if (this.selRow != 0) {
                        this.menuItems.draw(g, 0, this.textX, this.textY, 0, 0, 0, 3);
                        this.menuItems.draw(g, 1, this.textX - (this.menuItems.getWidth(0) >> 1), this.textY, 0, 0, 0, 10);
                        this.menuItems.draw(g, 1, this.textX + (this.menuItems.getWidth(0) >> 1), this.textY, 0, 0, 0, 6);
                    }
                    this.optionsList.draw(g, this.options[this.selRow][this.selCol], this.textX, this.textY, 0, 0, 0, 3);
                }
                // Rows that offer a choice get two bars whose position and width sway with
                // Fixed.sin of the frame count, scaled by 3 and shifted right 8.
                if (this.options[this.selRow].length > 1) {
                    this.barImage.draw(g, 0, this.textX - 80 + 3 + (Fixed.sin(Input.getFrameCount() * 30 << 8) * 3 >> 8), this.textY + 2, 161, 0, 0, 6);
                    this.barImage.draw(g, 0, this.textX - 80, this.textY + 2, 158 - (Fixed.sin(Input.getFrameCount() * 30 << 8) * 3 >> 8), 0, 2, 10);
                    return;
                }
                return;
            }
            case 1:
            case 2: {
                // Text screens draw a plain fill, icon 0 stretched across the top and bottom,
                // corner pieces, a heading icon chosen by state, the text box, and a frame whose
                // height pulses.
                Input.fillBackground(g, 0xffd8d3c1);
                MathUtil.drawImageRect(g, this.icons[0], MathUtil.originX, MathUtil.originY, 176, this.icons[0].getHeight(), 0);
                MathUtil.drawImageRect(g, this.icons[0], MathUtil.originX, MathUtil.originY + MathUtil.screenHeight - this.icons[0].getHeight(), 176, this.icons[0].getHeight(), 0);
                MathUtil.drawImage(g, this.icons[2], MathUtil.originX, MathUtil.originY + MathUtil.screenHeight - this.icons[0].getHeight(), 0, 0, 0, 36);
                MathUtil.drawImage(g, this.icons[1], MathUtil.originX, MathUtil.originY, 0, 0, 0, 20);
                MathUtil.drawImage(g, this.icons[1], MathUtil.originX, MathUtil.originY, 176, 0, 2, 24);
                MathUtil.drawImage(g, this.icons[this.state == 1 ? 3 : 4], MathUtil.originX + 88, MathUtil.originY + 34, 0, 0, 0, 3);
                this.textBox.paint(g, MathUtil.originX + 6, MathUtil.originY + 48);
                this.barImage.draw(g, 0, MathUtil.originX + 5, MathUtil.originY, 166, MathUtil.screenHeight - 2 + (2 * Fixed.sin(Input.getFrameCount() << 8 << 4) >> 8), 6, 40);
            }
        }
    }

    /**
     * Required by Behavior; nothing happens here.
     */
    public final void hideNotify() {
    }

    public final void showNotify() {
    }
}
