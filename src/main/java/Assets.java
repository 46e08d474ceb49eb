/*
 * Runs a full-screen game canvas on its own thread: run ticks about every 75 ms, calls updateState
 * for the current screenState, then repaints, and stops when screenState becomes -1, when it saves
 * settings and destroys the midlet. keyBit turns key events into bit masks. Once per tick, either
 * run or paint derives pressedKeys and releasedKeys from the previous and current masks, and the
 * update methods test those bits. Static fields hold the shared state: images cut by loadImage
 * from one packed resource at a time, menu text, slide-animation timers and the next screen. The
 * sound flag and BattleScreen progress go into a single record-store record, written by saveParams
 * and read back by loadParams in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * All screens share one instance, and most state is static so that helpers such as drawHints,
 * scrollList and drawBar work without a reference to it.
 */
public final class Assets extends GameCanvas implements Runnable, CommandListener {

	/**
	 * Byte length of each packed resource "d0", "d1" and "d2"; loadImage allocates a buffer of
	 * exactly this size for the chosen index.
	 */
	private final static int imageSizes[] = {10025, 14000, 18077};
	/**
	 * Bits of the key currently held, built from keyBit; keyPressed replaces it, so it holds one
	 * key at a time.
	 */
	private static int keyState = 0;
	/**
	 * keyState as it was at the last edge derivation; pressedKeys and releasedKeys are computed
	 * against it.
	 */
	private static int prevKeyState = 0;
	/**
	 * Collects bits released before any tick saw them pressed, so the press is still reported once
	 * before keyState is cleared.
	 */
	private static int releaseMask = 0;
	/**
	 * While positive, keyPressed and keyRepeated ignore input; run lowers it by one each tick.
	 */
	private static int inputLock = 0;

	/**
	 * Set by onHide and cleared by onShow; while true, run skips updates and paint skips drawing.
	 */
	boolean hidden = false;

	/**
	 * Set by any update step that changed what is drawn; run repaints only when it is set after
	 * updateState.
	 */
	static boolean repaintNeeded = false;
	/**
	 * Soft-key hint texts that drawHints draws in the bottom-left and bottom-right corners.
	 */
	private static String leftText = null;
	private static String rightText = null;

	/**
	 * Whole contents of the one packed resource currently loaded; loadedIndex says which, and -1
	 * means none, so the first loadImage call always reads.
	 */
	private static byte[] imageData;
	private static int loadedIndex = -1;

	static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static int fontHeight = 8;
	/**
	 * Screen state that updateTransition switches to when the slide-out timer runs out.
	 */
	private static int returnScreen = 2;

	static Image footerImage = null;
	static Image barImage = null;
	static Image backgroundImage = null;
	static Image topImage = null;
	static Image rowImage = null;
	static Image selectedRowImage = null;
	static Image rowEdgeImage = null;
	static Image selectedEdgeImage = null;
	static Image floorImage = null;
	/**
	 * Indexed by BattleScreen.equippedMain and equippedSide in drawShop; both arrays are filled
	 * from resource 1 by loadMenuImages(true).
	 */
	static Image[] mainIconImages = {null, null, null, null, null};
	static Image[] sideIconImages = {null, null, null, null};

	/**
	 * Time spent on the title screen (state 1); the prompt and key handling start only once it
	 * passes 3000 ms.
	 */
	static int loadElapsed = 0;
	/**
	 * Selected entry in menuItems and menuItemIds; the submenu screens also use it to pick their
	 * header row.
	 */
	static int menuIndex = 0;
	static TextRenderer menuItems[] = null;

	/**
	 * Index 0 is drawn while sound is enabled and index 1 while it is disabled.
	 */
	static TextRenderer soundLabels[] = null;
	// string table indices of the main menu entries
	final static int menuItemIds[] = {8, 9, 12, 10, 11};

	/**
	 * Selected shop row: 0 main weapon, 1 side item, 2 stage, matching the order of submenuItems.
	 */
	static int submenuIndex = 0;
	static TextRenderer[] submenuItems = {null, null, null};
	/**
	 * Row pitch that drawList uses for font mode 1; drawCredits uses it to centre short text.
	 */
	public final static int rowStep = 3 + TextRenderer.heightForMode(1);
	/**
	 * First line drawList shows; scrollList moves it in pages of 6 lines.
	 */
	static int scrollOffset = 0;

	/**
	 * introTimer counts down an 1800 ms slide-in after a screen is entered (1000 ms on the
	 * splash); transitionTimer counts down an 1800 ms slide-out before switching to returnScreen.
	 */
	private static int introTimer = 0;
	private static int transitionTimer = 0;
	/**
	 * Counts splash ticks; the splash needs more than 3 ticks as well as an expired timer before
	 * it moves on.
	 */
	private static int ticks = 0;
	/**
	 * Line arrays built when the stats, unlocks, info and credits screens are entered.
	 */
	static String timeValues[] = null;
	static String rankLabels[] = null;
	static String unlockText[] = null;
	static String infoText[] = null;
	static String creditsText[] = null;

	/**
	 * Passing false to GameCanvas keeps key events flowing to keyPressed, keyRepeated and
	 * keyReleased.
	 */
	Assets() {
		super(false);
		setFullScreenMode(true);
		hidden = false;
		clearImages();
	}

	protected final void hideNotify() {
		onHide();
	}

	protected final void showNotify() {
		onShow();
	}

	/**
	 * Forces a redraw on return from hidden; sound resumes only when enabled and on a screen from
	 * state 1 upward other than battle (state 4).
	 */
	public final void onShow() {
		if (hidden) {
			hidden = false;
			repaintNeeded = true;
		}
		if (SoundPlayer.isSoundEnabled() && screenState >= 1 && screenState != 4)
			SoundPlayer.resume();
	}

	/**
	 * The guard makes repeated hide notifications stop playback only once.
	 */
	public final void onHide() {
		if (!hidden) {
			SoundPlayer.stopPlayback();
			hidden = true;
		}
	}

	public final void clearRepaintRequest() {
		repaintNeeded = false;
	}

	/**
	 * Gives each known key its own bit so masks can be tested with one AND; unknown codes give 0
	 * and are ignored. The negative device codes take bits 1 to 128, keys 1 to 9 take 0x100 to
	 * 0x10000, and 0, star and pound take 0x20000 to 0x80000.
	 */
	private int keyBit(int keyCode) {
		switch (keyCode) {
			// device-specific soft and navigation key codes
			case -62:
				return 8;
			case -61:
				return 4;
			case -60:
				return 2;
			case -59:
				return 1;
			case -26:
				return 128;
			case -10:
				return 64;
			case -4:
				return 16;
			case -1:
				return 32;
			case KEY_POUND:
				return 0x80000;
			case KEY_STAR:
				return 0x40000;
			case KEY_NUM0:
				return 0x20000;
			case KEY_NUM1:
				return 0x100;
			case KEY_NUM2:
				return 0x200;
			case KEY_NUM3:
				return 0x400;
			case KEY_NUM4:
				return 0x800;
			case KEY_NUM5:
				return 0x1000;
			case KEY_NUM6:
				return 0x2000;
			case KEY_NUM7:
				return 0x4000;
			case KEY_NUM8:
				return 0x8000;
			case KEY_NUM9:
				return 0x10000;
			default:
				return 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		if (inputLock > 0)
			return;
		// Replaces rather than adds to keyState, so a new press hides any key still held.
		keyState = keyBit(keyCode);
		// If the key is one of bits 0x30 (codes -4 or -1) and was already seen held, clearing
		// prevKeyState makes the next derivation report it as newly pressed even though no release
		// was seen.
		if ((keyState & (prevKeyState & 0x30)) != 0) {
			pressedKeys = 0;
			prevKeyState = 0;
		}
	}

	protected final void keyRepeated(int keyCode) {
		if (inputLock > 0)
			return;
		// Holding a key keeps the same bit, so pressedKeys, which only reports changes, does not
		// fire again on repeats.
		keyState = keyBit(keyCode);
	}

	/**
	 * If a tick already saw the press, the bit is cleared now. Otherwise it is recorded in
	 * releaseMask and stays in keyState until the next derivation. Example: a quick tap of key 2
	 * sets keyState to 0x200 and releaseMask to 0x200; the next tick reports pressedKeys 0x200 and
	 * then sets keyState to 0.
	 */
	protected final void keyReleased(int keyCode) {
		if ((prevKeyState & keyBit(keyCode)) != 0) {
			keyState &= ~keyBit(keyCode);
		} else {
			releaseMask |= keyBit(keyCode);
		}
	}

	/**
	 * Main game loop; it ends only when a screen sets screenState to -1, then saves settings and
	 * closes the midlet.
	 */
	public final void run() {
		screenState = 0;
		initStep = 0;
		long lastTick = System.currentTimeMillis();
		long elapsed = 0L;
		while (screenState != -1) {
			if (inputLock > 0)
				inputLock--;
			// Time since the previous iteration began, including its sleep; it is fed to
			// updateState as the frame time.
			elapsed = System.currentTimeMillis() - lastTick;
			int elapsedMsec = (int) elapsed;
			lastTick = System.currentTimeMillis();
			// While hidden the loop spins with yields only; lastTick keeps moving, so the time
			// spent hidden is never passed to updateState.
			if (hidden) {
				Thread.yield();
				continue;
			}
			repaintNeeded = false;
			updateState(elapsedMsec);
			// When a repaint happens, paint derives the key edges; otherwise they are derived
			// here, so either way it happens once per tick.
			if (repaintNeeded) {
				repaintNeeded = false;
				repaint();
				serviceRepaints();
			} else {
				// XOR with 0xFFFFFFFF is a bitwise NOT: pressedKeys are bits held now but not
				// before, and releasedKeys are bits held before but not now.
				pressedKeys = (prevKeyState ^ 0xFFFFFFFF) & keyState;
				releasedKeys = prevKeyState & (keyState ^ 0xFFFFFFFF);
				prevKeyState = keyState;
				// A release that arrived before its press was seen clears the whole mask once the
				// press has been reported.
				if (releaseMask != 0)
					keyState = 0;
				releaseMask = 0;
			}
			Thread.yield();
			try {
				// Pads each tick to 75 ms measured from lastTick; a tick that already took longer
				// does not sleep.
				if ((elapsed = System.currentTimeMillis() - lastTick) < 75L)
					Thread.sleep(75L - elapsed);
			} catch (Exception e) {
			}
		}
		saveParams();
		Thread.yield();
		GMidlet.midlet.destroyApp(true);
	}

	/**
	 * Splits text into lines narrower than maxWidth pixels for the given font mode. It breaks at
	 * '\n', at the last space, or mid-word when the line has no space, and returns null for null
	 * text.
	 */
	public static final String[] wrapText(String text, int maxWidth, int mode) {
		if (text == null)
			return null;
		// The capacity guess is the text length over the number of '0' glyphs per line, so
		// maxWidth must be at least the width of '0' or the division fails.
		Vector vector = new Vector(text.length() / (maxWidth / TextRenderer.charWidth('0', mode)), 10);
		int count = 0;
		int lastBreak = 0;
		int lastSpace = 0;
		int cursor = 0;
		
		char[] chars = text.toCharArray();
		byte[] widths = new byte[chars.length];
		// character widths cached in 256 pages of 256 entries
		byte[][] widthPages = new byte[256][];

		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			int page = c >> 8;
			int index = c & 0xFF;
			byte[] pageData = widthPages[page];
			if (pageData == null) {
				widthPages[page] = pageData = new byte[256];
			}
			if (pageData[index] == 0) {
				pageData[index] = (byte) TextRenderer.charWidth(c, mode);
			}
			widths[i] = pageData[index];
		}
		// count is the pixel width of the current line; lastBreak is where the line starts;
		// lastSpace is its last space, or equals lastBreak when there is none.
		while (cursor < chars.length) {
			char c = chars[cursor];
			// The newline itself is not kept, and the next line starts just after it.
			if (c == '\n') {
				vector.addElement(new String(chars, lastBreak, cursor - lastBreak));
				lastSpace = (lastBreak = ++cursor);
				count = 0;
				continue;
			}
			if (c == ' ') {
				lastSpace = cursor;
			}
			count += widths[cursor];
			if (count >= maxWidth) {
				// Breaks at the last space, dropping the space. Example: "hello world" overflowing
				// at 'r' emits "hello", and the next line starts at 'w'.
				if (lastSpace != lastBreak) {
					vector.addElement(new String(chars, lastBreak, lastSpace - lastBreak));
					lastSpace = (lastBreak = lastSpace + 1);
				} else {
					// punctuation is kept on the current line
					if (cursor + 1 < chars.length) {
						if (chars[cursor] == '.') {
							cursor++;
							continue;
						}
						if (chars[cursor] == ',') {
							cursor++;
							continue;
						}
						if (chars[cursor] == '!') {
							cursor++;
							continue;
						}
						if (chars[cursor] == '?') {
							cursor++;
							continue;
						}
						if (chars[cursor] == ')') {
							cursor++;
							continue;
						}
						if (chars[cursor] == ';') {
							cursor++;
							continue;
						}
						if (chars[cursor] == ':') {
							cursor++;
							continue;
						}
					}
					// The overflowing char itself begins the next line.
					vector.addElement(new String(chars, lastBreak, cursor - lastBreak));
					lastSpace = (lastBreak = cursor);
				}
				// Recounts from the new line start through the current char, so the chars carried
				// over are included; for "hello world" this is the width of "wor".
				count = 0;
				for (int j = lastBreak; j <= cursor; j++) {
					count += widths[j];
				}
				cursor++;
				continue;
			}
			cursor++;
		}
		// Adds whatever text follows the last break as the final line.
		if (lastBreak < text.length()) {
			vector.addElement(new String(chars, lastBreak, chars.length - lastBreak));
		}
		String[] result = new String[vector.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) vector.elementAt(i);
		}
		vector.removeAllElements();
		return result;
	}

	/**
	 * Derives key edges because run skips doing so on ticks that repaint. All drawing is clipped
	 * to a 130 by 130 area, and every screen layout assumes that size.
	 */
	public final void paint(Graphics g) {
		pressedKeys = (prevKeyState ^ 0xFFFFFFFF) & keyState;
		releasedKeys = prevKeyState & (keyState ^ 0xFFFFFFFF);
		prevKeyState = keyState;
		if (g != null) {
			g.setClip(0, 0, 130, 130);
			g.clipRect(0, 0, 130, 130);
			if (!hidden) {
				drawScreen(g);
			}
		}
		if (releaseMask != 0)
			keyState = 0;
		releaseMask = 0;
		Runtime.getRuntime().gc();
	}

	/**
	 * The first argument is the right-hand hint and the second the left, the reverse of the field
	 * order.
	 */
	public static final void setMessages(String rightText, String leftText) {
		Assets.leftText = leftText;
		Assets.rightText = rightText;
		repaintNeeded = true;
	}

	/**
	 * Record 1 holds the sound flag followed by the fields in writeState order. The store is
	 * closed as soon as the bytes are in memory.
	 */
	private static final void loadParams() {
		System.out.println("loadParams");
		try {
			RecordStore rms;
			if ((rms = RecordStore.openRecordStore("creasycars", true)).getNumRecords() > 0) {
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
				rms.closeRecordStore();
				if (is.readBoolean()) {
					SoundPlayer.enableSound();
				} else {
					SoundPlayer.disableSound();
				}
				// If the record is too short, the exception is only logged, and fields read before
				// the failure keep their new values.
				readState(is);
				is.close();
			} else {
				rms.closeRecordStore();
			}
			// Writing back at once gives a fresh store a record holding the current defaults.
			saveParams();
		} catch (Exception e) {
			System.out.println("E:loadParams" + e.getMessage());
		}
	}

	/**
	 * Builds the whole record in memory before touching the store, so a failure while encoding
	 * leaves the stored record alone.
	 */
	public static final void saveParams() {
		System.out.println("saveParams");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		try {
			os.writeBoolean(SoundPlayer.isSoundEnabled());
			writeState(os);
			byte[] data = baos.toByteArray();
			os.close();
			try {
				// Deleting first means the reopened store is empty and addRecord creates record 1;
				// setRecord is used only if the delete failed and a record remains.
				RecordStore.deleteRecordStore("creasycars");
			} catch (Exception e) {
			}
			RecordStore rms;
			if ((rms = RecordStore.openRecordStore("creasycars", true)) != null) {
				if (rms.getNumRecords() > 0) {
					rms.setRecord(1, data, 0, data.length);
				} else {
					rms.addRecord(data, 0, data.length);
				}
				rms.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println("E:saveParams" + e.getMessage());
		}
	}

	public static final boolean loadResource(byte[] buffer, String path) {
		return loadResource(buffer, path, 0);
	}

	/**
	 * Fills buffer from the classpath resource "/" + path after skipping skipBytes bytes, stopping
	 * when the buffer is full or the stream ends. It returns false on any exception, including a
	 * missing resource, for which getResourceAsStream returns null.
	 */
	public static final boolean loadResource(byte[] buffer, String path, int skipBytes) {
		try {
			InputStream stream = path.getClass().getResourceAsStream("/" + path);
			while (skipBytes > 0) {
				skipBytes -= stream.skip(skipBytes);
			}
			int bytesRead = 0;
			int offset = 0;
			while (offset < buffer.length && (bytesRead = stream.read(buffer, offset, buffer.length - offset)) > 0) {
				offset += bytesRead;
			}
			stream.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Decodes the image stored at offset for length bytes inside packed resource "d" + index. Only
	 * one resource is buffered, so a call with a different index rereads a whole file;
	 * loadMenuImages loads all index-0 images before the index-1 icons so that each file is read
	 * once.
	 */
	public static final Image loadImage(int offset, int length, int index) {
		if (loadedIndex != index) {
			// Dropping the old buffer first lets it be collected before the new one is allocated.
			imageData = null;
			imageData = new byte[imageSizes[index]];
			loadResource(imageData, "d" + index);
			loadedIndex = index;
		}
		try {
			return Image.createImage(imageData, offset, length);
		} catch (Exception e) {
			System.out.println("E loadImage2: " + offset + "|" + length);
			return null;
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
	}

	/**
	 * Only the three images the splash loads first are cleared; backgroundImage being null is how
	 * updateState recognises the splash's first tick.
	 */
	private final void clearImages() {
		backgroundImage = null;
		footerImage = null;
		barImage = null;
	}

	/**
	 * Chooses the update method for screenState; states with no case, such as 7, do nothing.
	 */
	private void updateState(int elapsed) {
		repaintNeeded = false;
		switch (screenState) {
			case 0:
				// First splash tick: load the splash images and start the 1000 ms timer; the title
				// background replaces the splash image later.
				if (backgroundImage == null) {
					TerrainRenderer.loadSmallImages();
					footerImage = loadImage(8826, 144, 0);
					barImage = loadImage(8970, 146, 0);
					backgroundImage = loadImage(0, 600, 0);
					introTimer = 1000;
					floorImage = loadImage(600, 260, 0);
					repaintNeeded = true;
					if (topImage == null) {
						topImage = loadImage(7009, 1089, 0);
					}
				} else {
					introTimer -= elapsed;
					// Leaving the splash also loads saved settings and preloads the sounds before
					// the title screen's first tick.
					if (++ticks > 3 && introTimer <= 0) {
						backgroundImage = null;
						backgroundImage = loadImage(860, 6149, 0);
						screenState = 1;
						repaintNeeded = true;
						
						loadParams();
						System.out.println("001");
						SoundPlayer.preloadAll();
						System.out.println("002");
						return;
					}
				}
				break;
			case 1:
				if (transitionTimer > 0) {
					transitionTimer -= elapsed;
					if (transitionTimer <= 0) {
						transitionTimer = 0;
						introTimer = 1800;
						screenState = 2;
					}
					repaintNeeded = true;
				} else {
					// Without a background image the wait advances a fixed 75 ms per tick instead
					// of the measured time.
					if (backgroundImage != null) {
						loadElapsed += elapsed;
					} else {
						loadElapsed += 75;
					}
					if (loadElapsed > 3000) {
						repaintNeeded = true;
						ticks++;
						// Any newly pressed key starts the 1800 ms slide-out; when it expires, the
						// branch above moves to state 2 with a fresh slide-in. initStep is reset
						// so the main menu loads its images first.
						if (pressedKeys != 0) {
							System.gc();
							loadElapsed = 0;
							transitionTimer = 1800;
							initStep = 0;
							setMessages(StringTable.strings[4], StringTable.strings[13]);
							repaintNeeded = true;
							SoundPlayer.play(0);
						}
					}
				}
				break;
			case 2:
				updateMainMenu(elapsed);
				break;
			case 3:
				updateShop(elapsed);
				break;
			case 4:
				updateBattle(elapsed);
				break;
			case 5:
				updateUnlocks(elapsed);
				break;
			case 6:
				updateInfo(elapsed);
				break;
			case 8:
				updateStats(elapsed);
				break;
			case 9:
				updateCredits(elapsed);
				break;
			default:
				return;
		}
	}

	static final void scrollList(String[] lines) {
		if (scrollOffset == 0 && scrollOffset + 6 >= lines.length)
			return;
		if ((pressedKeys & 0x201) != 0) {
			scrollOffset -= 6;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
			repaintNeeded = true;
		}
		if ((pressedKeys & 0x8002) != 0) {
			if (scrollOffset + 6 < lines.length) {
				scrollOffset += 6;
			}
			repaintNeeded = true;
		}
	}

	final void drawList(Graphics g, String[] lines, int anchorX, int startY, int anchor, int color, int fontMode) {
		System.out.println("y0=" + startY);
		g.setClip(0, 0, 130, 130);
		TextRenderer label = new TextRenderer();
		int y = startY;
		for (int i = scrollOffset; i < lines.length && i - scrollOffset < 6; i++) {
			if (lines[i] != null && lines[i].length() > 0) {
				// "#n" prefix: line starts with pickup icon n
				if (lines[i].charAt(0) == '#') {
					// The digit after '#' picks one of seven pickup icons; for example "#6..."
					// draws coinImages[2] at x 16 and the rest of the line left-aligned at x 32,
					// ignoring the anchor arguments.
					int type = Integer.parseInt(lines[i].substring(1, 2));
					Image pickupIcon = new Image[]{TerrainRenderer.fuelImages[2], TerrainRenderer.healthImages[2], TerrainRenderer.boostImages[2], TerrainRenderer.mineImages[2], TerrainRenderer.slowImages[2], TerrainRenderer.shieldImages[2], TerrainRenderer.coinImages[2]}[type];
					g.drawImage(pickupIcon, 16, y, Graphics.HCENTER | Graphics.TOP);
					label.setText(lines[i].substring(2), fontMode);
					label.draw(g, 32, y, Graphics.LEFT | Graphics.TOP);
				} else {
					label.setText(lines[i], fontMode);
					label.draw(g, anchorX, y, anchor);
				}
			}
			y += 3 + TextRenderer.heightForMode(fontMode);
			label.clearText();
		}
		// When there is more than one page, the footer image is drawn clipped: its lower half only
		// on the first page, its upper half only on the last, and whole in between. Example: with
		// a 20 pixel footer, the first page clips to y 120 to 130.
		if (scrollOffset == 0 && scrollOffset + 6 >= lines.length)
			return;
		int footerHeight = footerImage.getHeight();
		int viewY = 130 - footerHeight;
		int viewH = footerHeight;
		if (scrollOffset == 0) {
			viewH >>= 1;
			viewY += viewH;
		} else if (scrollOffset + 6 >= lines.length) {
			viewH >>= 1;
		}
		g.setClip(0, viewY, 130, viewH);
		if (footerImage != null) {
			g.drawImage(footerImage, 65, 130, Graphics.HCENTER | Graphics.BOTTOM);
		}
		g.setClip(0, 0, 130, 130);
	}

	/**
	 * Draws the screen for screenState; the hint texts are added on every screen except battle.
	 */
	private final void drawScreen(Graphics g) {
		if (g == null)
			return;
		switch (screenState) {
			case 0:
				g.setColor(16777215);
				g.fillRect(0, 0, 130, 130);
				if (backgroundImage != null) {
					g.drawImage(backgroundImage, 65, 65, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 1: {
				if (backgroundImage != null) {
					g.drawImage(backgroundImage, 65, 65, Graphics.HCENTER | Graphics.VCENTER);
				}
				int slideOut = 0;
				// progress runs from 0 to 1800 ms; the top image stays still for the first 900 ms,
				// then rises by up to (1800 - 900) / 8 = 112 pixels.
				if (transitionTimer != 0) {
					int progress = 1800 - transitionTimer;
					slideOut = progress > 900 ? (progress - 900) / 8 : 0;
				}
				if (topImage != null) {
					g.drawImage(topImage, 65, 0 - slideOut, Graphics.HCENTER | Graphics.TOP);
				}
				if (floorImage != null) {
					g.drawImage(floorImage, 65, 129, Graphics.HCENTER | Graphics.BOTTOM);
				}
				// The prompt appears at the same 3000 ms point at which updateState starts
				// accepting keys.
				if (loadElapsed > 3000) {
					TextRenderer label;
					(label = new TextRenderer(StringTable.strings[0], 2)).draw(g, 65, 116, Graphics.HCENTER | Graphics.BOTTOM);
					label.clearText();
				}
				break;
			}
			case 2:
				drawMainMenu(g);
				break;
			case 3:
				drawShop(g);
				break;
			case 4:
				drawBattle(g);
				break;
			case 5:
				drawUnlocks(g);
				break;
			case 6:
				drawInfo(g);
				break;
			case 8:
				drawStats(g);
				break;
			case 9:
				drawCredits(g);
				break;
		}
		if (screenState != 4) {
			drawHints(g);
		}
	}

	public static final void drawHints(Graphics g) {
		// Hints are hidden while a slide animation runs, except in battle, where they are always
		// drawn.
		if (screenState == 4 || !(transitionTimer != 0 || introTimer != 0)) {
			if (leftText != null) {
				TextRenderer label = new TextRenderer(leftText, 2);
				// The clip is the label's own box at the bottom edge, so the text cannot spill
				// over the rest of the screen.
				g.setClip(1, 129 - label.lineHeight(), label.getWidth(), label.lineHeight());
				label.draw(g, 1, 129, Graphics.LEFT | Graphics.BOTTOM);
				label.clearText();
			}
			if (rightText != null) {
				TextRenderer label = new TextRenderer(rightText, 2);
				g.setClip(129 - label.getWidth(), 129 - label.lineHeight(), label.getWidth(), label.lineHeight());
				label.draw(g, 129, 129, Graphics.RIGHT | Graphics.BOTTOM);
				label.clearText();
			}
		}
	}

	/**
	 * Must read exactly what writeState writes, in the same order and count; array lengths come
	 * from BattleScreen, so changing them invalidates stored records.
	 */
	private static void readState(DataInputStream is) throws IOException {
		for (int i = 0; i < BattleScreen.weaponSlotCount; i++) {
			BattleScreen.savedAmmo[i] = is.readInt();
		}
		for (int i = 0; i < 4; i++) {
			BattleScreen.savedArmour[i] = is.readInt();
			BattleScreen.savedNitro[i] = is.readInt();
		}
		for (int i = 0; i < BattleScreen.bestTimes.length; i++) {
			BattleScreen.bestTimes[i] = is.readInt();
		}
		BattleScreen.coins = is.readInt();
		BattleScreen.unlockedLevel = is.readInt();
		BattleScreen.ownedMain = is.readInt();
		BattleScreen.ownedSide = is.readInt();
		BattleScreen.equippedSide = is.readInt();
		BattleScreen.stage = is.readInt();
		BattleScreen.equippedMain = is.readInt();
		BattleScreen.finalTextShown = is.readBoolean();
		// A saved finalTextShown also restores allCleared, which is not itself stored.
		if (BattleScreen.finalTextShown) {
			BattleScreen.allCleared = true;
		}
	}

	/**
	 * Any change in order or count here must be mirrored in readState, or older records will be
	 * read into the wrong fields.
	 */
	private static void writeState(DataOutputStream os) throws IOException {
		for (int i = 0; i < BattleScreen.weaponSlotCount; i++) {
			os.writeInt(BattleScreen.savedAmmo[i]);
		}
		for (int i = 0; i < 4; i++) {
			os.writeInt(BattleScreen.savedArmour[i]);
			os.writeInt(BattleScreen.savedNitro[i]);
		}
		for (int i = 0; i < BattleScreen.bestTimes.length; i++) {
			os.writeInt(BattleScreen.bestTimes[i]);
		}
		os.writeInt(BattleScreen.coins);
		os.writeInt(BattleScreen.unlockedLevel);
		os.writeInt(BattleScreen.ownedMain);
		os.writeInt(BattleScreen.ownedSide);
		os.writeInt(BattleScreen.equippedSide);
		os.writeInt(BattleScreen.stage);
		os.writeInt(BattleScreen.equippedMain);
		os.writeBoolean(BattleScreen.finalTextShown);
	}

	/**
	 * Drops the large menu images but keeps footer, bar, icons and texts; loadMenuImages reloads
	 * only what is missing.
	 */
	final void clearMenuImages() {
		System.out.println("[[=== clearMenuImages==== ");
		backgroundImage = null;
		topImage = null;
		rowImage = null;
		selectedRowImage = null;
		rowEdgeImage = null;
		selectedEdgeImage = null;
		floorImage = null;
		System.gc();
		Thread.yield();
		System.out.println("=== clearMenuImages====]] ");
	}

	/**
	 * Each image is loaded only if null, so this is cheap to call again and restores what
	 * clearMenuImages dropped. With full, it also builds the menu labels and the icons from
	 * resource 1.
	 */
	final void loadMenuImages(boolean full) {
		System.out.println("[[=== load Menu Images==== ");
		if (backgroundImage == null) {
			backgroundImage = loadImage(860, 6149, 0);
		}
		if (footerImage == null) {
			footerImage = loadImage(8826, 144, 0);
		}
		if (barImage == null) {
			barImage = loadImage(8970, 146, 0);
		}
		if (topImage == null) {
			topImage = loadImage(7009, 1089, 0);
		}
		if (rowImage == null) {
			rowImage = loadImage(8098, 200, 0);
		}
		if (selectedRowImage == null) {
			selectedRowImage = loadImage(8298, 196, 0);
		}
		if (rowEdgeImage == null) {
			rowEdgeImage = loadImage(8494, 175, 0);
		}
		if (selectedEdgeImage == null) {
			selectedEdgeImage = loadImage(8669, 157, 0);
		}
		if (full) {
			if (menuItems == null) {
				menuItems = new TextRenderer[menuItemIds.length];
				for (int i = 0; i < menuItems.length; i++) {
					menuItems[i] = new TextRenderer(StringTable.strings[menuItemIds[i]], 0);
				}
			}
			if (soundLabels == null) {
				soundLabels = new TextRenderer[2];
				soundLabels[0] = new TextRenderer(StringTable.strings[14], 0);
				soundLabels[1] = new TextRenderer(StringTable.strings[15], 0);
			}
			int[] iconOffsets = {7398, 7654, 7939, 8216, 8467};
			int[] iconSizes = {256, 285, 277, 251, 256};
			for (int i = 0; i < mainIconImages.length; i++) {
				if (mainIconImages[i] == null) {
					mainIconImages[i] = loadImage(iconOffsets[i], iconSizes[i], 1);
				}
			}
			int[] sideOffsets = {9427, 10056, 10754, 11424};
			int[] sideSizes = {629, 698, 670, 677};
			for (int i = 0; i < sideIconImages.length; i++) {
				if (sideIconImages[i] == null) {
					sideIconImages[i] = loadImage(sideOffsets[i], sideSizes[i], 1);
				}
			}
		}
		System.out.println(" === load Menu Images====]] ");
	}

	/**
	 * The first tick (initStep 0) loads assets and starts the 1800 ms slide-in, and no input is
	 * read until updateTransition finishes it. Bits 0x201 and 0x8002 move the selection with
	 * wraparound, 0x20 (code -1) slides out to credits, and 0x1090 (key 5 or codes -4, -26) opens
	 * the selected entry.
	 */
	final void updateMainMenu(int elapsed) {
		if (initStep == 0) {
			loadMenuImages(true);
			initStep++;
			introTimer = 1800;
			repaintNeeded = true;
			return;
		}
		if (updateTransition(elapsed))
			return;
		if ((pressedKeys & 0x201) != 0) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = menuItems.length - 1;
			}
			repaintNeeded = true;
			return;
		}
		if ((pressedKeys & 0x8002) != 0) {
			menuIndex++;
			if (menuIndex >= menuItems.length) {
				menuIndex = 0;
			}
			repaintNeeded = true;
			return;
		}
		if ((pressedKeys & 0x20) != 0) {
			transitionTimer = 1800;
			returnScreen = 9;
			return;
		}
		if ((pressedKeys & 0x1090) != 0) {
			transitionTimer = 1800;
			// Each entry id picks the screen the slide-out leads to; the sound entry cancels the
			// slide and toggles in place.
			switch (menuItemIds[menuIndex]) {
				case 8:
					returnScreen = 3;
					break;
				case 9:
					returnScreen = 5;
					break;
				case 10:
					returnScreen = 8;
					break;
				case 11:
					returnScreen = 6;
					break;
				case 12:
					transitionTimer = 0;
					toggleSound();
					break;
			}
			return;
		}
		// Bits 0x280C (keys 4, 6 or codes -61, -62) also toggle sound while the sound entry is
		// selected.
		if ((pressedKeys & 0x280C) != 0 && menuItemIds[menuIndex] == 12) {
			toggleSound();
		}
	}

	/**
	 * Turning sound on plays sound 0 straight away, so the change can be heard.
	 */
	final void toggleSound() {
		if (SoundPlayer.isSoundEnabled()) {
			SoundPlayer.disableSound();
		} else {
			SoundPlayer.enableSound();
			SoundPlayer.play(0);
		}
		repaintNeeded = true;
	}

	/**
	 * Rows slide by rowOffset and their spacing grows by a quarter of it. At introTimer 1800,
	 * rowOffset is 225, so the first row starts at y 268 off-screen, and the top image is 112
	 * pixels up; both settle as the timer reaches 0, and slide-out runs the same motion in
	 * reverse.
	 */
	final void drawMainMenu(Graphics g) {
		if (initStep == 0)
			return;
		g.setClip(0, 0, 130, 130);
		g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		int slideOut = 0;
		int rowOffset = 0;
		if (introTimer != 0) {
			slideOut = introTimer > 900 ? (introTimer - 900) / 8 : 0;
			rowOffset = introTimer / 8;
		} else if (transitionTimer != 0) {
			int progress = 1800 - transitionTimer;
			slideOut = progress > 900 ? (progress - 900) / 8 : 0;
			rowOffset = progress / 8;
		}
		g.drawImage(topImage, 65, 0 - slideOut, Graphics.HCENTER | Graphics.TOP);
		int y = 43 + rowOffset;
		int rowHeight = rowOffset >> 2;
		int rowSpacing = rowImage.getHeight() + 4 - 1;
		for (int i = 0; i < menuItems.length; i++) {
			if (i == menuIndex) {
				g.drawImage(selectedEdgeImage, 0, y - 2, Graphics.LEFT | Graphics.TOP);
				g.drawImage(selectedRowImage, 0, y, Graphics.LEFT | Graphics.TOP);
				g.drawImage(selectedEdgeImage, 0, y + rowImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(rowEdgeImage, 0, y - 2, Graphics.LEFT | Graphics.TOP);
				g.drawImage(rowImage, 0, y, Graphics.LEFT | Graphics.TOP);
				g.drawImage(rowEdgeImage, 0, y + rowImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
			if (menuItemIds[i] == 12) {
				int labelIndex = SoundPlayer.isSoundEnabled() ? 0 : 1;
				soundLabels[labelIndex].draw(g, 65 - soundLabels[labelIndex].getWidth() / 2, y + 1, Graphics.LEFT | Graphics.TOP);
				if (i == menuIndex) {
					drawBar(g, y + 1);
				}
			} else {
				menuItems[i].draw(g, 65 - menuItems[i].getWidth() / 2, y + 1, Graphics.LEFT | Graphics.TOP);
			}
			y += rowSpacing + rowHeight;
		}
	}

	/**
	 * Shows only the left half of barImage at leftX and its right half ending at rightX by
	 * clipping each draw, so the bar's middle is skipped. Example: a 40 pixel bar shows x
	 * leftX..leftX+20 and rightX-20..rightX. The clip is reset to the full screen at the end.
	 */
	static final void drawSideBars(Graphics g, int y, int leftX, int rightX) {
		int halfW = barImage.getWidth() / 2;
		int h = barImage.getHeight();
		g.setClip(leftX, y, halfW, h);
		g.drawImage(barImage, leftX, y, Graphics.LEFT | Graphics.TOP);
		g.setClip(rightX - halfW, y, halfW, h);
		g.drawImage(barImage, rightX, y, Graphics.RIGHT | Graphics.TOP);
		g.setClip(0, 0, 130, 130);
	}

	static final void drawBar(Graphics g, int y) {
		drawSideBars(g, y, 15, 115);
	}

	/**
	 * Repaints every tick. The first tick stops menu sound and creates the battle screen only if
	 * none exists; later ticks pass the frame time and all three key masks to it.
	 */
	final void updateBattle(int elapsed) {
		repaintNeeded = true;
		if (initStep != 0) {
			battleScreen.handleInput(elapsed, keyState, pressedKeys, releasedKeys);
			return;
		}
		SoundPlayer.stopPlayback();
		if (battleScreen == null) {
			battleScreen = new BattleScreen(this);
			battleScreen.startLoading();
		}
		initStep++;
	}

	final void drawBattle(Graphics g) {
		if (battleScreen != null) {
			battleScreen.paint(g);
		}
	}

	/**
	 * The header repeats the main-menu entry that opened this screen; the body is drawn only after
	 * both slide timers reach 0.
	 */
	final void drawUnlocks(Graphics g) {
		drawTextMenu(g, menuItems[menuIndex]);
		if (introTimer == 0 && transitionTimer == 0 && unlockText != null) {
			drawList(g, unlockText, 65, 28, Graphics.HCENTER | Graphics.TOP, 16777215, 1);
		}
	}

	final void drawInfo(Graphics g) {
		drawTextMenu(g, menuItems[menuIndex]);
		if (introTimer == 0 && transitionTimer == 0 && infoText != null) {
			drawList(g, infoText, 65, 28, Graphics.HCENTER | Graphics.TOP, 16777215, 1);
		}
	}

	/**
	 * Two columns share scrollOffset, with times left-aligned at x 4 and their 1-based numbers
	 * right-aligned at x 126 on the same rows.
	 */
	final void drawStats(Graphics g) {
		drawTextMenu(g, menuItems[menuIndex]);
		if (introTimer == 0 && transitionTimer == 0) {
			if (timeValues != null) {
				drawList(g, timeValues, 4, 24, Graphics.LEFT | Graphics.TOP, 16777215, 0);
			}
			if (rankLabels != null) {
				drawList(g, rankLabels, 126, 24, Graphics.RIGHT | Graphics.TOP, 16777215, 0);
			}
		}
	}

	final void drawCredits(Graphics g) {
		drawTextMenu(g, null);
		if (introTimer == 0 && transitionTimer == 0 && creditsText != null) {
			// Centres the text within 7 rows; for example 3 lines shift down by (7 - 3) * rowStep
			// / 2 = 2 rows.
			int offset = (7 - creditsText.length) * rowStep / 2;
			drawList(g, creditsText, 65, 28 + offset, Graphics.HCENTER | Graphics.TOP, 16777215, 1);
		}
	}

	final void updateStats(int elapsed) {
		if (initStep == 0) {
			scrollOffset = 0;
			timeValues = new String[BattleScreen.bestTimes.length];
			rankLabels = new String[BattleScreen.bestTimes.length];
			for (int i = 0; i < BattleScreen.bestTimes.length; i++) {
				// Formats seconds as mm:ss with zero padding, so 125 becomes "02:05"; 100 minutes
				// or more give three digits.
				int runMinutes = BattleScreen.bestTimes[i] / 60;
				int runSeconds = BattleScreen.bestTimes[i] % 60;
				timeValues[i] =
					(runMinutes < 10 ? "0" + runMinutes : runMinutes + "") + ":" +
					(runSeconds < 10 ? "0" + runSeconds : runSeconds + "");
				rankLabels[i] = i + 1 + "";
			}
			setMessages(null, StringTable.strings[1]);
			initStep++;
		}
		if (updateTransition(elapsed))
			return;
		scrollList(timeValues);
		scrollList(rankLabels);
		if ((pressedKeys & 0x20) != 0) {
			timeValues = null;
			rankLabels = null;
			leaveSubmenu();
		}
	}

	/**
	 * Text is wrapped once, on entry, to 126 pixels in font mode 1; code -1 (bit 0x20) slides back
	 * to the main menu.
	 */
	final void updateUnlocks(int elapsed) {
		if (initStep == 0) {
			scrollOffset = 0;
			unlockText = wrapText(StringTable.strings[17], 126, 1);
			setMessages(null, StringTable.strings[1]);
			initStep++;
		}
		if (updateTransition(elapsed))
			return;
		scrollList(unlockText);
		if ((pressedKeys & 0x20) != 0) {
			leaveSubmenu();
		}
	}

	final void updateInfo(int elapsed) {
		if (initStep == 0) {
			scrollOffset = 0;
			infoText = wrapText(StringTable.strings[18], 126, 1);
			// The application version is appended to the second wrapped line.
			if (infoText != null && infoText[1] != null) {
				infoText[1] = infoText[1] + " " + GMidlet.appVersion;
			}
			setMessages(null, StringTable.strings[1]);
			initStep++;
		}
		if (updateTransition(elapsed))
			return;
		if (infoText != null) {
			scrollList(infoText);
		}
		if ((pressedKeys & 0x20) != 0) {
			leaveSubmenu();
		}
	}

	/**
	 * Bit 0x10 (code -4) stops sound and sets screenState to -1, which ends run's loop and so
	 * saves settings and closes the midlet.
	 */
	final void updateCredits(int elapsed) {
		if (initStep == 0) {
			scrollOffset = 0;
			creditsText = wrapText(StringTable.strings[16], 126, 1);
			setMessages(StringTable.strings[6], StringTable.strings[7]);
			initStep++;
		}
		if (updateTransition(elapsed))
			return;
		scrollList(creditsText);
		if ((pressedKeys & 0x10) != 0) {
			SoundPlayer.stopPlayback();
			screenState = -1;
		} else if ((pressedKeys & 0x20) != 0) {
			leaveSubmenu();
		}
	}

	/**
	 * Returns to the main menu at once with no slide-out. battleScreen is dropped, so the next
	 * battle builds a new one, and initStep 0 makes the menu reload any missing images.
	 */
	final void returnToMenu() {
		initStep = 0;
		screenState = 2;
		introTimer = 0;
		transitionTimer = 0;
		battleScreen = null;
		repaintNeeded = true;
		setMessages(StringTable.strings[4], StringTable.strings[13]);
	}

	/**
	 * Starts the 1800 ms slide-out back to the main menu and restores the main menu's hints.
	 */
	final void leaveSubmenu() {
		returnScreen = 2;
		transitionTimer = 1800;
		setMessages(StringTable.strings[4], StringTable.strings[13]);
	}

	// advances the slide-in and slide-out animations; true while one is running
	final boolean updateTransition(int elapsed) {
		// The slide-in runs first; screens check this result and skip input while it is true.
		if (introTimer > 0) {
			introTimer -= elapsed;
			if (introTimer < 0) {
				introTimer = 0;
			}
			repaintNeeded = true;
			return true;
		}
		if (transitionTimer > 0) {
			transitionTimer -= elapsed;
			// When the slide-out ends, the new screen starts with initStep 0 and a full slide-in,
			// so its update method builds its content on the next tick before sliding in.
			if (transitionTimer <= 0) {
				transitionTimer = 0;
				introTimer = 1800;
				screenState = returnScreen;
				initStep = 0;
			}
			repaintNeeded = true;
			return true;
		}
		return false;
	}

	/**
	 * The first tick builds the row labels. Bits 0x804 (key 4 or code -61) step the selected value
	 * down and 0x2008 (key 6 or code -62) step it up, wrapping: main weapon over weaponSlotCount,
	 * side item over 4, stage over 0 to 8. A battle starts only when nothing selected is locked.
	 */
	final void updateShop(int elapsed) {
		if (initStep == 0) {
			refreshShop();
			initStep++;
		}
		if (updateTransition(elapsed))
			return;
		if ((pressedKeys & 0x201) != 0) {
			submenuIndex--;
			if (submenuIndex < 0) {
				submenuIndex = submenuItems.length - 1;
			}
			repaintNeeded = true;
			return;
		}
		if ((pressedKeys & 0x8002) != 0) {
			submenuIndex++;
			if (submenuIndex >= submenuItems.length) {
				submenuIndex = 0;
			}
			repaintNeeded = true;
			return;
		}
		if ((pressedKeys & 0x804) != 0) {
			switch (submenuIndex) {
				case 0:
					BattleScreen.equippedMain--;
					if (BattleScreen.equippedMain < 0) {
						BattleScreen.equippedMain = BattleScreen.weaponSlotCount - 1;
					}
					break;
				case 1:
					BattleScreen.equippedSide--;
					if (BattleScreen.equippedSide < 0) {
						BattleScreen.equippedSide = 3;
					}
					break;
				case 2:
					BattleScreen.stage--;
					if (BattleScreen.stage < 0) {
						BattleScreen.stage = 8;
					}
					break;
			}
			refreshShop();
			repaintNeeded = true;
		} else if ((pressedKeys & 0x2008) != 0) {
			switch (submenuIndex) {
				case 0:
					BattleScreen.equippedMain++;
					if (BattleScreen.equippedMain >= BattleScreen.weaponSlotCount) {
						BattleScreen.equippedMain = 0;
					}
					break;
				case 1:
					BattleScreen.equippedSide++;
					if (BattleScreen.equippedSide >= 4) {
						BattleScreen.equippedSide = 0;
					}
					break;
				case 2:
					BattleScreen.stage++;
					if (BattleScreen.stage >= 9) {
						BattleScreen.stage = 0;
					}
					break;
			}
			refreshShop();
			repaintNeeded = true;
		} else if ((pressedKeys & 0x20) != 0) {
			leaveSubmenu();
		} else if ((pressedKeys & 0x1090) != 0 && !hasLocked()) {
			transitionTimer = 1800;
			returnScreen = 4;
		}
	}

	/**
	 * Labels come from string table entries 71 + main weapon and 19 + side item, and strings[51]
	 * followed by the 1-based stage number. The right hint appears only when the current choice
	 * can be used.
	 */
	private void refreshShop() {
		submenuItems[0] = new TextRenderer(StringTable.strings[71 + BattleScreen.equippedMain], 0);
		submenuItems[1] = new TextRenderer(StringTable.strings[19 + BattleScreen.equippedSide], 0);
		submenuItems[2] = new TextRenderer(StringTable.strings[51] + (BattleScreen.stage + 1), 0);
		if (hasLocked()) {
			setMessages(null, StringTable.strings[1]);
		} else {
			setMessages(StringTable.strings[69], StringTable.strings[1]);
		}
	}

	/**
	 * Owned and unlocked values are the highest indices allowed, inclusive; for example ownedSide
	 * 1 allows equippedSide 0 or 1 but not 2.
	 */
	final boolean hasLocked() {
		if (BattleScreen.equippedMain <= BattleScreen.ownedMain &&
			BattleScreen.equippedSide <= BattleScreen.ownedSide &&
			BattleScreen.stage <= BattleScreen.unlockedLevel) {
			return false;
		}
		return true;
	}

	/**
	 * The top panel of three rows slides up by timer / 8 while the item rows below slide down by
	 * the same amount.
	 */
	final void drawShop(Graphics g) {
		if (initStep == 0)
			return;
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 65, 65, Graphics.HCENTER | Graphics.VCENTER);
		}
		int slideOut = 0;
		if (introTimer != 0) {
			slideOut = introTimer / 8;
		} else if (transitionTimer != 0) {
			int progress = 1800 - transitionTimer;
			slideOut = progress / 8;
		}
		int rowHeight = rowImage.getHeight();
		int y = 0 - slideOut;
		g.drawImage(rowEdgeImage, 65, y - 2, Graphics.HCENTER | Graphics.TOP);
		int rowSpacing = rowHeight;
		for (int i = 0; i < 3; i++) {
			g.drawImage(rowImage, 65, y, Graphics.HCENTER | Graphics.TOP);
			y += rowSpacing;
		}
		g.drawImage(rowEdgeImage, 65, y, Graphics.HCENTER | Graphics.TOP);
		// After the loop y is at the bottom of the three rows, so going back 1.5 rows centres the
		// icons on the middle row.
		y -= 3 * rowHeight / 2;
		if (BattleScreen.equippedMain <= BattleScreen.ownedMain) {
			g.drawImage(mainIconImages[BattleScreen.equippedMain], 10, y, Graphics.LEFT | Graphics.VCENTER);
		} else {
			// crossed-out frame for an item not yet owned
			g.setColor(-5263616);
			// The frame uses the size of icon 0 because the selected icon may not be owned yet.
			int iconY = y - mainIconImages[0].getHeight() / 2;
			int iconW = mainIconImages[0].getWidth();
			int iconH = mainIconImages[0].getHeight();
			g.drawRoundRect(10, iconY, iconW, iconH, 2, 2);
			g.drawLine(11, iconY + 1, 10 + iconW - 1, iconY + iconH - 1);
			g.drawLine(11, iconY + iconH - 1, 10 + iconW - 1, iconY + 1);
		}
		if (BattleScreen.equippedSide <= BattleScreen.ownedSide) {
			g.drawImage(sideIconImages[BattleScreen.equippedSide], 120, y, Graphics.RIGHT | Graphics.VCENTER);
		} else {
			g.setColor(-5263616);
			int iconX = 120 - sideIconImages[0].getWidth();
			int iconY = y - sideIconImages[0].getHeight() / 2 - 1;
			int iconW = sideIconImages[0].getWidth();
			int iconH = sideIconImages[0].getHeight();
			g.drawRoundRect(iconX, iconY, iconW, iconH, 2, 2);
			g.drawLine(iconX + 1, iconY + 1, iconX + iconW - 1, iconY + iconH - 1);
			g.drawLine(iconX + 1, iconY + iconH - 1, iconX + iconW - 1, iconY + 1);
		}
		int itemY = 48 + slideOut;
		int spacing = rowHeight + 4 - 1;
		for (int i = 0; i < submenuItems.length; i++) {
			if (i == submenuIndex) {
				g.drawImage(selectedEdgeImage, 0, itemY - 2, Graphics.LEFT | Graphics.TOP);
				g.drawImage(selectedRowImage, 0, itemY, Graphics.LEFT | Graphics.TOP);
				g.drawImage(selectedEdgeImage, 0, itemY + rowHeight, Graphics.LEFT | Graphics.TOP);
				drawBar(g, itemY + 1);
			} else {
				g.drawImage(rowEdgeImage, 0, itemY - 2, Graphics.LEFT | Graphics.TOP);
				g.drawImage(rowImage, 0, itemY, Graphics.LEFT | Graphics.TOP);
				g.drawImage(rowEdgeImage, 0, itemY + rowHeight, Graphics.LEFT | Graphics.TOP);
			}
			submenuItems[i].draw(g, 65 - submenuItems[i].getWidth() / 2, itemY + 1, Graphics.LEFT | Graphics.TOP);
			itemY += spacing + (slideOut >> 2);
		}
		// When something is locked, a wrapped explanation is drawn below the last item row.
		if (hasLocked()) {
			String[] hintText = wrapText(StringTable.strings[23], 126, 1);
			for (int i = 0; i < hintText.length; i++) {
				TextRenderer label;
				(label = new TextRenderer(hintText[i], 1)).draw(g, 65 - label.getWidth() / 2, itemY + 1 + i * TextRenderer.heightForMode(1), Graphics.LEFT | Graphics.TOP);
				label.clearText();
			}
		}
	}

	/**
	 * Draws the background, an optional header row that slides up off the top, and seven row
	 * backdrops from y 24 that slide down by the same offset, spreading apart by a quarter of it.
	 */
	final void drawTextMenu(Graphics g, TextRenderer header) {
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 65, 65, Graphics.HCENTER | Graphics.VCENTER);
		}
		int rowOffset = 0;
		if (introTimer != 0) {
			rowOffset = introTimer / 8;
		} else if (transitionTimer != 0) {
			int progress = 1800 - transitionTimer;
			rowOffset = progress / 8;
		}
		if (header != null) {
			int y = 0 - rowOffset;
			g.drawImage(selectedEdgeImage, 65, y - 2, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(selectedRowImage, 65, y, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(selectedEdgeImage, 65, y + rowImage.getHeight(), Graphics.HCENTER | Graphics.TOP);
			header.draw(g, 65 - header.getWidth() / 2, y + 1, Graphics.LEFT | Graphics.TOP);
		}
		int rowHeight = rowImage.getHeight();
		int rowStart = 24 + rowOffset;
		int y = rowStart;
		int rowSpacing = rowOffset >> 2;
		g.drawImage(rowEdgeImage, 65, y - 2, Graphics.HCENTER | Graphics.TOP);
		for (int i = 0; i < 7; i++) {
			g.drawImage(rowImage, 65, y, Graphics.HCENTER | Graphics.TOP);
			y += rowHeight + rowSpacing;
		}
		g.drawImage(rowEdgeImage, 65, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Bits that became held since the previous derivation; update methods test these for single
	 * presses.
	 */
	private static int pressedKeys = 0;

	private static int releasedKeys = 0;

	/**
	 * Picks the update and draw pair: 0 splash, 1 title, 2 main menu, 3 shop, 4 battle, 5 unlocks,
	 * 6 info, 8 stats, 9 credits; -1 ends run's loop.
	 */
	private static int screenState = 0;

	private BattleScreen battleScreen = null;

	/**
	 * 0 means the current screen has not built its content yet; each screen's update method does
	 * so on its first tick and then increments this.
	 */
	private static int initStep = 0;
}
