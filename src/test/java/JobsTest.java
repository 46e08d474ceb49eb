/*
 * Drives the live game with key presses and checks its state after each one. Each test sends key
 * codes through press and then either polls the game's static fields or asserts them at once,
 * reading private ones through reflection. PhoneRunner loads this class with the game's own class
 * loader, so the tests and the running game share every static. Each test therefore ends on the
 * main menu (screen 2), and job06 and job11 put back the fields they change. A static log appender
 * records which tracks the sound code was asked to play, for job03 and job06. Name order puts
 * lastJob10 after job12, so quitting the MIDlet runs last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * One test per job of ../shared/JOBS.md, played with the phone's keys on the game that the
 * emulator started. The tests run in name order, each from the main menu; the exit comes last.
 */
@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	/**
	 * Key codes handed straight to the canvas's keyPressed and keyReleased; number keys act as the
	 * arrows and FIRE too, as job02 shows with 2, 5 and 8.
	 */
	static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, LEFT_SOFT = -1, RIGHT_SOFT = -4;
	/**
	 * One lap in the units of Actor.time, 131072 << 16; a player time of 2 * LAP ends the round,
	 * as RulesTest shows.
	 */
	static final long LAP = 8589934592L;
	/** Indices of the tracks that SoundPlayer was asked to play, read from its log line. */
	static final Vector played = new Vector();

	static {
		// Registered once, when the class loads and before any test runs; it sees every message
		// logged through the emulator's Logger.
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent event) {
				String message = event.getMessage();
				if (message != null && message.startsWith("PNSound._play(")) {
					// "PNSound._play(" has 14 characters, so the text up to the first ')' is the
					// track index: "PNSound._play(3)" stores the String "3".
					played.addElement(message.substring(14, message.indexOf(')')));
				}
			}
		});
	}

	/**
	 * Reads a field declared in owner itself, whatever its access; target is null for a static
	 * field.
	 */
	static Object field(Class owner, Object target, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static int staticInt(Class owner, String name) throws Exception {
		return ((Integer) field(owner, null, name)).intValue();
	}

	static void await(Class owner, String name, int value) throws Exception {
		// Polls every 20 ms for up to 20 seconds, so a slow emulator only slows the test; on
		// timeout the message names the field and both values.
		for (long end = System.currentTimeMillis() + 20000; staticInt(owner, name) != value; Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				fail(owner.getName() + "." + name + " is " + staticInt(owner, name) + ", not " + value);
			}
		}
	}

	/** Waits until the game shows the screen, with its slide-in over. */
	static void awaitScreen(int screen) throws Exception {
		await(Assets.class, "screenState", screen);
		await(Assets.class, "initStep", 1);
		Thread.sleep(50);
		await(Assets.class, "introTimer", 0);
		await(Assets.class, "transitionTimer", 0);
	}

	static void press(int key) throws Exception {
		Assets game = GMidlet.game;
		// Each key is held 100 ms and followed by a 100 ms gap, so the game sees a separate press
		// and release before the test reads its state.
		game.keyPressed(key);
		Thread.sleep(100);
		game.keyReleased(key);
		Thread.sleep(100);
	}

	static void open(int row, int screen) throws Exception {
		// The menu has five rows and DOWN steps through them, so five presses reach any row; more
		// means the menu is not taking keys.
		for (int presses = 0; Assets.menuIndex != row; presses++) {
			assertTrue("the main menu takes the keys", presses < 5);
			press(DOWN);
		}
		press(FIRE);
		awaitScreen(screen);
	}

	static String track(int index) throws Exception {
		return ((String[]) field(SoundPlayer.class, null, "midiNames"))[index];
	}

	/** The int field at this place of the saved record, after the sound flag. */
	static int savedInt(int index) throws Exception {
		// Opens the game's store without creating it; all progress is in record 1.
		RecordStore rms = RecordStore.openRecordStore("creasycars", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
		rms.closeRecordStore();
		// Skips the one-byte sound flag and index ints: index 22, the coins, starts at byte 1 + 88
		// = 89, and the best time of a stage is at 13 + stage.
		in.skip(1 + 4 * index);
		return in.readInt();
	}

	/** Starts a race from the main menu and waits until the countdown is over. */
	static void startRace() throws Exception {
		open(0, 3);
		press(FIRE);
		// State 2 is the race setup where upgrades are bought; the right soft key starts the race,
		// and state 5 is the race under way.
		await(BattleScreen.class, "state", 2);
		press(RIGHT_SOFT);
		await(BattleScreen.class, "state", 5);
	}

	@Test
	public void job01Start() throws Exception {
		// The last of the 86 strings is empty in the loaded table.
		assertEquals("", StringTable.strings[85]);
		assertSame(GMidlet.game, Display.getDisplay(GMidlet.midlet).getCurrent());
		// Screen 1 must come up, and not before a second has passed since the emulator was
		// started.
		await(Assets.class, "screenState", 1);
		assertTrue(System.currentTimeMillis() - PhoneRunner.startedAt >= 1000);
		// Waits for more than 3 seconds of loading; key 0 then leads to the main menu with row 0
		// selected and a single saved record.
		while (Assets.loadElapsed <= 3000) {
			Thread.sleep(20);
		}
		press(Canvas.KEY_NUM0);
		awaitScreen(2);
		assertEquals(0, Assets.menuIndex);
		assertEquals(1, RecordStore.openRecordStore("creasycars", false).getNumRecords());
	}

	@Test
	public void job02MainMenu() throws Exception {
		// UP on the top row wraps to the last row, 4, and 8 wraps down to 0; 2 moves up one row,
		// from 2 to 1.
		press(UP);
		assertEquals(4, Assets.menuIndex);
		press(Canvas.KEY_NUM8);
		assertEquals(0, Assets.menuIndex);
		press(DOWN);
		press(DOWN);
		press(Canvas.KEY_NUM2);
		assertEquals(1, Assets.menuIndex);
		// 5 acts as FIRE and opens help, screen 5; the left soft key goes back, and on the main
		// menu it opens credits, screen 9.
		press(Canvas.KEY_NUM5);
		awaitScreen(5);
		press(LEFT_SOFT);
		awaitScreen(2);
		press(LEFT_SOFT);
		awaitScreen(9);
		press(LEFT_SOFT);
		awaitScreen(2);
	}

	@Test
	public void job03Sound() throws Exception {
		// Row 2 is the sound switch, and sound starts off here.
		while (Assets.menuIndex != 2) {
			press(DOWN);
		}
		assertFalse(SoundPlayer.isSoundEnabled());
		played.removeAllElements();
		// Turning sound on plays track 0 at once, which the appender records.
		press(FIRE);
		assertTrue(SoundPlayer.isSoundEnabled());
		assertEquals("0", played.elementAt(0));
		// With row 2 selected, RIGHT switches sound off and LEFT back on; while it is off, play
		// logs nothing.
		press(RIGHT);
		assertFalse(SoundPlayer.isSoundEnabled());
		played.removeAllElements();
		SoundPlayer.play(2);
		assertTrue(played.isEmpty());
		press(LEFT);
		assertTrue(SoundPlayer.isSoundEnabled());
	}

	@Test
	public void job04RaceSetup() throws Exception {
		open(0, 3);
		// LEFT on the car row wraps from 0 to the last main weapon, 4. That weapon is locked, so
		// the right soft label is gone and FIRE leaves the game on screen 3.
		press(LEFT);
		assertEquals(4, BattleScreen.equippedMain);
		assertTrue(GMidlet.game.hasLocked());
		assertNull(field(Assets.class, null, "rightText"));
		press(FIRE);
		Thread.sleep(300);
		assertEquals(3, staticInt(Assets.class, "screenState"));
		assertEquals(0, staticInt(Assets.class, "transitionTimer"));
		press(RIGHT);
		assertEquals(0, BattleScreen.equippedMain);
		// The second row is the side weapon, which wraps to 3. The third is the stage, which wraps
		// to the last one and shows 9 after strings[51].
		press(DOWN);
		press(LEFT);
		assertEquals(3, BattleScreen.equippedSide);
		press(RIGHT);
		press(DOWN);
		press(LEFT);
		assertEquals((StringTable.strings[51] + "9").toLowerCase(), Assets.submenuItems[2].toString());
		// Back on stage 0 nothing is locked, and the right soft label is strings[69].
		press(RIGHT);
		assertEquals(0, BattleScreen.stage);
		assertFalse(GMidlet.game.hasLocked());
		assertEquals(StringTable.strings[69], field(Assets.class, null, "rightText"));
		press(LEFT_SOFT);
		awaitScreen(2);
	}

	@Test
	public void job05Race() throws Exception {
		// With 100 coins, RIGHT on the second setup row buys one ammo for 25 and LEFT sells it
		// back for 25.
		BattleScreen.coins = 100;
		open(0, 3);
		press(FIRE);
		await(BattleScreen.class, "state", 2);
		press(DOWN);
		press(RIGHT);
		assertEquals(75, BattleScreen.coins);
		press(LEFT);
		assertEquals(100, BattleScreen.coins);
		press(RIGHT);
		assertEquals(1, BattleScreen.savedAmmo[0]);
		// Starting the race copies the bought ammo to the player's car.
		press(RIGHT_SOFT);
		assertEquals(1, Actor.player.ammo);
		await(BattleScreen.class, "state", 5);

		// UP turns on boost, which burns nitro while it is on; DOWN ends it.
		int nitro = Actor.player.nitro;
		press(UP);
		Thread.sleep(300);
		assertTrue(Actor.player.boosting);
		assertTrue(Actor.player.nitro < nitro);
		press(DOWN);
		assertFalse(Actor.player.boosting);

		// the nearest opponent is put 500 units ahead, inside the reach of the gun
		Actor target = BattleScreen.cars[1];
		GMidlet.game.onHide();
		Actor.player.time = target.time - (500L << 16);
		GMidlet.game.onShow();
		// FIRE spends the one shot, and the target must be shown sparking within 3 seconds.
		press(FIRE);
		assertEquals(0, Actor.player.ammo);
		for (long end = System.currentTimeMillis() + 3000; !target.sparking; Thread.sleep(10)) {
			assertTrue("the shot car crashes", System.currentTimeMillis() < end);
		}

		// The left soft key pauses and the right one resumes; two left presses pause and then
		// leave to the menu.
		press(LEFT_SOFT);
		assertTrue(BattleScreen.paused);
		press(RIGHT_SOFT);
		assertFalse(BattleScreen.paused);
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		awaitScreen(2);
	}

	@Test
	public void job06RaceEnd() throws Exception {
		// Stage 1 with level 1 unlocked makes this a first win there, so the race ends with
		// rewards and an unlock.
		BattleScreen.coins = 0;
		BattleScreen.stage = 1;
		BattleScreen.unlockedLevel = 1;
		startRace();
		GMidlet.game.onHide();
		// Puts the player 16 units short of the finish at 2 * LAP, so the round ends within
		// moments.
		Actor.player.time = 2 * LAP - (16L << 16);
		GMidlet.game.onShow();
		await(BattleScreen.class, "state", 6);
		assertEquals(1, BattleScreen.playerRank);
		assertEquals(BattleScreen.elapsedTime, BattleScreen.bestTimes[1]);
		// 300 for first place, 10 for stage 1 and 200 for a new best time, the same sums RulesTest
		// traces; coins and best time are already in the saved record.
		assertEquals(300 + 10 + 200, BattleScreen.coins);
		assertTrue(BattleScreen.highScoreText.toString().startsWith(StringTable.strings[76].toLowerCase()));
		assertEquals(BattleScreen.elapsedTime, savedInt(13 + 1));
		assertEquals(510, savedInt(22));

		// After 2.1 seconds on the results, the left soft key gives state 7, which shows the
		// unlock of main weapon 1 and plays the track named s4.
		Thread.sleep(2100);
		played.removeAllElements();
		press(LEFT_SOFT);
		assertEquals(7, BattleScreen.state);
		assertEquals(1, BattleScreen.ownedMain);
		assertEquals("s4", track(Integer.parseInt((String) played.elementAt(0))));
		Thread.sleep(2100);
		// Ammo is saved for weapon 1 before key 1 equips it.
		BattleScreen.savedAmmo[1] = 3;
		press(Canvas.KEY_NUM1);
		assertEquals(1, BattleScreen.equippedMain);
		// the new weapon comes with its own saved ammo, which is kept
		assertEquals(3, Actor.player.ammo);
		assertEquals(3, BattleScreen.savedAmmo[1]);
		// The right soft key goes on to the setup of the next stage, 2.
		press(RIGHT_SOFT);
		await(BattleScreen.class, "state", 2);
		assertEquals(2, BattleScreen.stage);
		press(LEFT_SOFT);
		awaitScreen(2);
		// Puts back stage, weapon and ammo so that later races start as the earlier ones did.
		BattleScreen.stage = 0;
		BattleScreen.equippedMain = 0;
		BattleScreen.savedAmmo[1] = 0;
	}

	@Test
	public void job07Help() throws Exception {
		open(1, 5);
		// Icon lines start with # and a digit that counts up from 0 in order; there are seven of
		// them and more than 12 lines in all.
		String[] lines = Assets.unlockText;
		int icons = 0;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("#")) {
				assertEquals("#" + icons++, lines[i].substring(0, 2));
			}
		}
		assertEquals(7, icons);
		assertTrue(lines.length > 12);
		// Help scrolls six lines per key.
		press(DOWN);
		assertEquals(6, Assets.scrollOffset);
		press(Canvas.KEY_NUM8);
		press(DOWN);
		assertEquals(12, Assets.scrollOffset);
		press(UP);
		assertEquals(6, Assets.scrollOffset);
		press(LEFT_SOFT);
		awaitScreen(2);
	}

	@Test
	public void job08Records() throws Exception {
		// 125 seconds shows as 02:05; row 8 keeps its untouched 10:00, and its rank label is
		// one-based, 9.
		BattleScreen.bestTimes[2] = 125;
		open(3, 8);
		assertEquals("02:05", Assets.timeValues[2]);
		assertEquals("10:00", Assets.timeValues[8]);
		assertEquals("9", Assets.rankLabels[8]);
		// both columns page together, once per key
		press(DOWN);
		assertEquals(6, Assets.scrollOffset);
		press(LEFT_SOFT);
		awaitScreen(2);
	}

	@Test
	public void job09About() throws Exception {
		open(4, 6);
		// The about text is wrapped at 126 pixels in font mode 1, and the version is added to its
		// second line.
		String[] expected = Assets.wrapText(StringTable.strings[18], 126, 1);
		assertEquals(expected[1] + " " + GMidlet.appVersion, Assets.infoText[1]);
		assertEquals(expected[0], Assets.infoText[0]);
		press(LEFT_SOFT);
		awaitScreen(2);
	}

	@Test
	public void job11SavedProgress() throws Exception {
		// loadParams is private, so it is called through reflection.
		Method load = Assets.class.getDeclaredMethod("loadParams", new Class[0]);
		load.setAccessible(true);
		SoundPlayer.disableSound();
		BattleScreen.savedAmmo[2] = 7;
		BattleScreen.savedNitro[3] = 9000;
		BattleScreen.bestTimes[4] = 77;
		BattleScreen.coins = 1234;
		BattleScreen.ownedSide = 2;
		BattleScreen.finalTextShown = true;
		// Saves the values, clears them and loads them back; each must return, and sound stays off
		// although enableSound ran just before.
		Assets.saveParams();
		BattleScreen.savedAmmo[2] = 0;
		BattleScreen.savedNitro[3] = 0;
		BattleScreen.bestTimes[4] = 600;
		BattleScreen.coins = 0;
		BattleScreen.ownedSide = 0;
		BattleScreen.finalTextShown = false;
		BattleScreen.allCleared = false;
		SoundPlayer.enableSound();
		load.invoke(null, new Object[0]);
		assertFalse(SoundPlayer.isSoundEnabled());
		assertEquals(7, BattleScreen.savedAmmo[2]);
		assertEquals(9000, BattleScreen.savedNitro[3]);
		assertEquals(77, BattleScreen.bestTimes[4]);
		assertEquals(1234, BattleScreen.coins);
		assertEquals(2, BattleScreen.ownedSide);
		// finalTextShown saved as true comes back as allCleared.
		assertTrue(BattleScreen.allCleared);

		// a record cut after the first ammo value keeps the fields read before the cut
		RecordStore rms = RecordStore.openRecordStore("creasycars", false);
		// Sound flag 1 and ammo 5 are the only whole values in these seven bytes.
		rms.setRecord(1, new byte[] {1, 0, 0, 0, 5, 0, 0}, 0, 7);
		rms.closeRecordStore();
		load.invoke(null, new Object[0]);
		assertTrue(SoundPlayer.isSoundEnabled());
		assertEquals(5, BattleScreen.savedAmmo[0]);
		assertEquals(7, BattleScreen.savedAmmo[2]);
		assertEquals(1234, BattleScreen.coins);
		// Clears both flags so later tests do not see the stages as cleared.
		BattleScreen.finalTextShown = BattleScreen.allCleared = false;
	}

	@Test
	public void job12PauseAndResume() throws Exception {
		// Track 0 is playing when the MIDlet is paused. Pausing hides the game, leaves the player
		// prefetched and makes keys do nothing; startApp starts the player again within 300 ms.
		SoundPlayer.play(0);
		Player music = (Player) field(SoundPlayer.class, SoundPlayer.instance, "player");
		GMidlet.midlet.pauseApp();
		assertTrue(GMidlet.game.hidden);
		assertEquals(Player.PREFETCHED, music.getState());
		int row = Assets.menuIndex;
		press(DOWN);
		assertEquals(row, Assets.menuIndex);
		GMidlet.midlet.startApp();
		Thread.sleep(300);
		assertFalse(GMidlet.game.hidden);
		assertEquals(Player.STARTED, music.getState());
	}

	@Test
	public void lastJob10CreditsAndExit() throws Exception {
		// The left soft key opens credits, screen 9, whose line count matches strings[16] wrapped
		// at 126 pixels.
		press(LEFT_SOFT);
		awaitScreen(9);
		assertEquals(Assets.wrapText(StringTable.strings[16], 126, 1).length, Assets.creditsText.length);
		BattleScreen.coins = 4321;
		// The right soft key on credits quits. GMidlet.midlet becomes null once the MIDlet is
		// destroyed, and the coins set just before must be in the saved record.
		press(RIGHT_SOFT);
		for (long end = System.currentTimeMillis() + 5000; GMidlet.midlet != null; Thread.sleep(20)) {
			assertTrue("the MIDlet is destroyed", System.currentTimeMillis() < end);
		}
		assertEquals(4321, savedInt(22));
	}
}
