/*
 * Checks the game's rules by calling its methods directly instead of through keys. quietGame
 * pauses the MIDlet that PhoneRunner started and builds a separate Assets host with its menu
 * images. newRace then gives every test a fresh BattleScreen, a TerrainRenderer and five Actors,
 * the first being the player. Most state sits in statics of BattleScreen, Actor and SortedSprite,
 * which each test sets for itself on top of what newRace resets. Track times are in 16.16 units,
 * so 500L << 16 is 500 units along the track.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules that the jobs rest on, on a race that is set up here while the game itself is quiet. */
@RunWith(PhoneRunner.class)
public class RulesTest {
	/**
	 * One lap of Actor.time: the round ends when the player reaches 2 * LAP.
	 */
	static final long LAP = 8589934592L;
	/**
	 * One Assets for all tests, apart from the one the running game uses.
	 */
	static Assets host;
	BattleScreen screen;
	TerrainRenderer track;
	Actor player;

	@BeforeClass
	public static void quietGame() {
		// GMidlet.midlet is null once the MIDlet has been destroyed, as lastJob10 does, and
		// pausing is then skipped.
		if (GMidlet.midlet != null) {
			GMidlet.midlet.pauseApp();
		}
		host = new Assets();
		host.loadMenuImages(true);
	}

	@Before
	public void newRace() {
		// Empties the shared sprite list before any new objects are made.
		SortedSprite.clearAll();
		BattleScreen.stage = 0;
		BattleScreen.equippedMain = BattleScreen.equippedSide = 0;
		screen = new BattleScreen(host);
		track = new TerrainRenderer(0, 12, 130, 94, 65, 43, 200);
		BattleScreen.cars = new Actor[5];
		for (int i = 0; i < BattleScreen.cars.length; i++) {
			BattleScreen.cars[i] = new Actor(track, i % 4, i);
		}
		// The renderer and BattleScreen.cars share one array, and car 0 is also Actor.player.
		track.actors = BattleScreen.cars;
		player = Actor.player = BattleScreen.cars[0];
	}

	static byte[] trackFlags() throws Exception {
		// trackFlags is a private static array with one byte per track slot, read here so that
		// tests can place pick-ups.
		Field f = TerrainRenderer.class.getDeclaredField("trackFlags");
		f.setAccessible(true);
		return (byte[]) f.get(null);
	}

	@Test
	public void fixedMath() {
		// Values are 16.16 fixed point with 65536 as one: 1 / 2 gives 32768, 3 * 2 gives 6 << 16,
		// and the square root may be off by 64.
		assertEquals(32768, FixedMath.divide(65536, 131072));
		assertEquals(6 << 16, FixedMath.multiply(3 << 16, 2 << 16));
		assertEquals(2 << 16, FixedMath.sqrt(4 << 16), 64);
		// 205887 / 65536 is about 3.1416, so these are sin at pi, pi/2 and 3pi/2, within 400; the
		// last two lines check sin(pi - x) = sin x and sin(pi + x) = -sin x.
		assertEquals(0, FixedMath.sin(205887));
		assertEquals(65536, FixedMath.sin(102943), 400);
		assertEquals(-65536, FixedMath.sin(308830), 400);
		assertEquals(FixedMath.sin(40000), FixedMath.sin(205887 - 40000));
		assertEquals(-FixedMath.sin(40000), FixedMath.sin(205887 + 40000));
	}

	@Test
	public void stringTableTakesExactly86Strings() throws Exception {
		// The file goes into the directory of the compiled test, the root from which /short.lng is
		// looked up.
		File dir = new File(RulesTest.class.getResource("RulesTest.class").toURI()).getParentFile();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "short.lng")));
		out.writeUTF("");
		out.writeUTF(new String(new char[85]));
		out.close();
		String title = StringTable.strings[0];
		try {
			StringTable.load("/short.lng");
			fail("85 strings are refused");
		} catch (IOException e) {
			assertEquals("Wrong string count: 85", e.getMessage());
		}
		// A refused or missing table leaves the old strings in place, so strings[0] is the same
		// object afterwards.
		assertSame(title, StringTable.strings[0]);
		try {
			StringTable.load("/none.lng");
			fail("a missing table is refused");
		} catch (IOException e) {
			assertSame(title, StringTable.strings[0]);
		}
	}

	@Test
	public void wrapTextBreaksAtSpacesAndKeepsPunctuation() {
		// every letter here is 5 pixels wide in font mode 1, and '.' is 2
		assertArrayEquals(new String[] {"аааа", "бббб"}, Assets.wrapText("аааа бббб", 25, 1));
		// "аааа." is 4 * 5 + 2 = 22 pixels and fits, so the break comes after the dot, which stays
		// on the first line.
		assertArrayEquals(new String[] {"аааа.", "бб"}, Assets.wrapText("аааа.бб", 22, 1));
		// A word with no space is split inside it: at 20 pixels this gives three letters and then
		// two.
		assertArrayEquals(new String[] {"ааа", "аб"}, Assets.wrapText("ааааб", 20, 1));
		// Each newline ends a line, two in a row give an empty line, and a final newline adds
		// none; empty input gives no lines, and null gives null.
		assertArrayEquals(new String[] {"а", "", "б"}, Assets.wrapText("а\n\nб\n", 100, 1));
		assertEquals(0, Assets.wrapText("", 100, 1).length);
		assertNull(Assets.wrapText(null, 100, 1));
	}

	@Test
	public void largeFontDrawsLatinLettersAsSpaces() {
		// In font 0, d is as wide as a space; font 2 gives d its own width.
		assertEquals(new TextRenderer(" ", 0).getWidth(), new TextRenderer("d", 0).getWidth());
		assertEquals(TextRenderer.charWidth(' ', 0), TextRenderer.charWidth('d', 0));
		assertTrue(new TextRenderer("d", 2).getWidth() != new TextRenderer(" ", 2).getWidth());
	}

	@Test
	public void upgradesCostMoreCoinsThanTheirPriceAndSellForIt() {
		// Row 1 is ammo, and 0x2008 buys one. 25 coins are refused while 26 leave 1, so a buy
		// needs more coins than its price of 25. 0x804 sells: the first sale returns 25, and the
		// second finds no ammo and changes nothing.
		screen.menuCursor = 1;
		BattleScreen.savedAmmo[0] = 0;
		BattleScreen.coins = 25;
		screen.handleCursor(0x2008);
		assertEquals(0, BattleScreen.savedAmmo[0]);
		BattleScreen.coins = 26;
		screen.handleCursor(0x2008);
		assertEquals(1, BattleScreen.savedAmmo[0]);
		assertEquals(1, BattleScreen.coins);
		screen.handleCursor(0x804);
		screen.handleCursor(0x804);
		assertEquals(0, BattleScreen.savedAmmo[0]);
		assertEquals(26, BattleScreen.coins);

		// At the ammo limit a buy is refused even with 1000 coins.
		BattleScreen.savedAmmo[0] = BattleScreen.ammoLimits[0];
		BattleScreen.coins = 1000;
		screen.handleCursor(0x2008);
		assertEquals(BattleScreen.ammoLimits[0], BattleScreen.savedAmmo[0]);

		screen.menuCursor = 0;
		// Row 0 is nitro. From 500 below its limit, one buy adds 1000 and ends 500 above it; a
		// second buy at that level is refused with no coins spent.
		BattleScreen.savedNitro[0] = BattleScreen.nitroLimits[0] - 500;
		screen.handleCursor(0x2008);
		assertEquals(BattleScreen.nitroLimits[0] + 500, BattleScreen.savedNitro[0]);
		assertEquals(1000 - BattleScreen.nitroCosts[0], BattleScreen.coins);
		screen.handleCursor(0x2008);
		assertEquals(1000 - BattleScreen.nitroCosts[0], BattleScreen.coins);

		screen.menuCursor = 2;
		// Row 2 is armour, and at its limit a buy is refused.
		BattleScreen.savedArmour[0] = BattleScreen.armourLimits[0];
		screen.handleCursor(0x2008);
		assertEquals(BattleScreen.armourLimits[0], BattleScreen.savedArmour[0]);

		// 0x201 moves up and 0x8002 down over three rows, wrapping: up from 0 gives 2, and down
		// from 2 gives 0.
		screen.menuCursor = 0;
		screen.handleCursor(0x201);
		assertEquals(2, screen.menuCursor);
		screen.handleCursor(0x8002);
		assertEquals(0, screen.menuCursor);
	}

	@Test
	public void roundEndsAfterOneLapWithRankCoinsAndBestTime() {
		// Stage 2, with a best time of 100 and 90 seconds run so far; every opponent starts one
		// lap in.
		BattleScreen.stage = 2;
		BattleScreen.bestTimes[2] = 100;
		BattleScreen.elapsedTime = 90;
		BattleScreen.coins = 0;
		BattleScreen.state = 5;
		for (int i = 1; i < 5; i++) {
			BattleScreen.cars[i].time = LAP;
		}
		// One unit short of 2 * LAP, nothing happens.
		player.time = 2 * LAP - 1;
		screen.checkRoundEnd();
		assertEquals(5, BattleScreen.state);
		assertEquals(0, BattleScreen.coins);

		// At 2 * LAP the round ends. Car 1 one unit further gives rank 2, paying 200 plus 10 per
		// stage, 20, and second place does not record the best time.
		player.time = 2 * LAP;
		BattleScreen.cars[1].time = 2 * LAP + 1;
		screen.checkRoundEnd();
		assertEquals(6, BattleScreen.state);
		assertEquals(2, BattleScreen.playerRank);
		assertEquals(200 + 20, BattleScreen.coins);
		assertEquals(100, BattleScreen.bestTimes[2]);

		// checkRoundEnd pays again on each call. With car 1 back, rank 1 adds 300 + 20, plus 200
		// for beating 100 with 90: 740 in all.
		BattleScreen.cars[1].time = LAP;
		screen.checkRoundEnd();
		assertEquals(1, BattleScreen.playerRank);
		assertEquals(220 + 300 + 20 + 200, BattleScreen.coins);
		assertEquals(90, BattleScreen.bestTimes[2]);

		// 95 is not better than 90, so only 320 is added, and the text is strings[48] with the
		// rank.
		BattleScreen.elapsedTime = 95;
		screen.checkRoundEnd();
		assertEquals(740 + 320, BattleScreen.coins);
		assertEquals(90, BattleScreen.bestTimes[2]);
		assertEquals(StringTable.strings[48].toLowerCase() + " 1", BattleScreen.highScoreText.toString());

		// Three cars ahead make rank 4, worth 10 here plus 20 for the stage, giving 1090.
		for (int i = 1; i < 4; i++) {
			BattleScreen.cars[i].time = 3 * LAP;
		}
		screen.checkRoundEnd();
		assertEquals(4, BattleScreen.playerRank);
		assertEquals(1060 + 20 + 2 * 5, BattleScreen.coins);
	}

	@Test
	public void firstWinsOfAStageUnlockTheNextWeaponOrCar() {
		// A first win on stage 1, with level 1 the highest unlocked, gives main weapon 1 and
		// raises the level to 2. Its icon becomes the selected item, and the message is
		// strings[26] wrapped at 90.
		BattleScreen.playerRank = 1;
		BattleScreen.ownedMain = BattleScreen.ownedSide = 0;
		BattleScreen.allCleared = BattleScreen.finalTextShown = false;
		BattleScreen.stage = BattleScreen.unlockedLevel = 1;
		screen.buildMessage();
		assertEquals(1, BattleScreen.ownedMain);
		assertEquals(2, BattleScreen.unlockedLevel);
		assertSame(Assets.mainIconImages[1], screen.selectedItem);
		assertArrayEquals(Assets.wrapText(StringTable.strings[26], 90, 1), BattleScreen.menuLines);

		// Stage 2 unlocks side weapon 1 instead.
		BattleScreen.stage = 2;
		screen.buildMessage();
		assertEquals(1, BattleScreen.ownedSide);
		assertSame(Assets.sideIconImages[1], screen.selectedItem);

		// Winning stage 1 again unlocks nothing and shows one of strings 43, 44 or 45, so the test
		// accepts any of them.
		BattleScreen.stage = 1;
		screen.buildMessage();
		assertEquals(1, BattleScreen.ownedMain);
		assertNull(screen.selectedItem);
		String message = BattleScreen.menuLines[0];
		assertTrue(message, message.equals(Assets.wrapText(StringTable.strings[43], 90, 1)[0])
			|| message.equals(Assets.wrapText(StringTable.strings[44], 90, 1)[0])
			|| message.equals(Assets.wrapText(StringTable.strings[45], 90, 1)[0]));

		// Fifth place shows strings[37].
		BattleScreen.playerRank = 5;
		screen.buildMessage();
		assertArrayEquals(Assets.wrapText(StringTable.strings[37], 90, 1), BattleScreen.menuLines);

		// A win on stage 8 sets allCleared and finalTextShown and shows strings[33]; both flags
		// are reset for later tests.
		BattleScreen.playerRank = 1;
		BattleScreen.stage = BattleScreen.unlockedLevel = 8;
		screen.buildMessage();
		assertTrue(BattleScreen.allCleared);
		assertTrue(BattleScreen.finalTextShown);
		assertArrayEquals(Assets.wrapText(StringTable.strings[33], 90, 1), BattleScreen.menuLines);
		BattleScreen.allCleared = BattleScreen.finalTextShown = false;
	}

	/** Puts a pick-up of this type and lane on slot 100, drives the player onto it at x, and applies it. */
	void pickUp(int type, int lane, int x) throws Exception {
		// Every slot is cleared first, so only slot 100 holds a pick-up.
		byte[] flags = trackFlags();
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
		// The low bits give the type, and 0x10, 0x20 or 0x40 gives the lane, as the next test uses
		// them.
		flags[100] = (byte) (type | lane);
		// Each slot is 128 units long, so this time is the start of slot 100; x is in whole units.
		player.time = (100L * 128) << 16;
		player.trackX = x << 16;
		track.applyEffect(player);
	}

	@Test
	public void pickUpsWorkInTheirLaneAndMoveOn() throws Exception {
		// Type 1 moves the player 512 << 16 ahead, which is 33554432. The pick-up leaves slot 100
		// and turns up, as 0x41, in exactly one other slot.
		pickUp(1, 0x40, 0);
		assertEquals((100L * 128 << 16) + 33554432L, player.time);
		byte[] flags = trackFlags();
		assertEquals(0, flags[100]);
		int moved = 0;
		for (int i = 0; i < flags.length; i++) {
			moved += flags[i] == 0x41 ? 1 : 0;
		}
		assertEquals(1, moved);

		// Types 2 to 6 give 3000 nitro, 1 to 19 coins, and armour at its limit; nitro set to 25000
		// and ammo set to 15 each come out at their limits.
		player.nitro = 0;
		pickUp(2, 0x40, 0);
		assertEquals(3000, player.nitro);
		BattleScreen.coins = 0;
		pickUp(3, 0x40, 0);
		assertTrue(BattleScreen.coins >= 1 && BattleScreen.coins <= 19);
		pickUp(4, 0x40, 0);
		assertEquals(BattleScreen.armourLimits[0], player.armour);
		player.nitro = 25000;
		pickUp(5, 0x40, 0);
		assertEquals(BattleScreen.nitroLimits[0], player.nitro);
		player.ammo = 15;
		pickUp(6, 0x40, 0);
		assertEquals(BattleScreen.ammoLimits[0], player.ammo);
		// Type 7 sets the player back 512 << 16 and stops the car.
		player.speed = 1000;
		pickUp(7, 0x40, 0);
		assertEquals((100L * 128 << 16) - 33554432L, player.time);
		assertEquals(0, player.speed);

		// Lane 0x40 is taken at x 0, but lane 0x10 only at x -80 and lane 0x20 at x 80; a missed
		// pick-up stays in its slot.
		player.nitro = 0;
		pickUp(2, 0x10, 0);
		assertEquals(0, player.nitro);
		assertEquals(0x12, trackFlags()[100]);
		pickUp(2, 0x10, -80);
		assertEquals(3000, player.nitro);
		pickUp(2, 0x20, 80);
		assertEquals(6000, player.nitro);

		// a pick-up on the slot just passed is still taken
		pickUp(0, 0, 0);
		trackFlags()[99] = 0x42;
		track.applyEffect(player);
		assertEquals(9000, player.nitro);
	}

	@Test
	public void boostBurnsNitroAndBrakeSlows() {
		// Over 100 ms of boost (0x201), 1000 nitro drops to 950; 0x8002 ends the boost, and a
		// further call lowers speed.
		player.nitro = 1000;
		player.applyPhysics(100, 0x201, 0, 0);
		assertTrue(player.boosting);
		assertEquals(950, player.nitro);
		int boosted = player.speed;
		player.applyPhysics(100, 0x8002, 0, 0);
		assertFalse(player.boosting);
		int cruising = player.speed;
		player.applyPhysics(100, 0x8002, 0, 0);
		assertTrue(player.speed < cruising);
		assertTrue(boosted > 0);

		// With 10 nitro the boost empties it to 0 and turns off; with no nitro it does not turn
		// on.
		player.nitro = 10;
		player.applyPhysics(100, 0x201, 0, 0);
		assertEquals(0, player.nitro);
		assertFalse(player.boosting);
		player.applyPhysics(100, 0x201, 0, 0);
		assertFalse(player.boosting);
	}

	@Test
	public void wallsBounceAndArmourTakesCrashesFirst() {
		// The wall is at 19660800, which is 300 << 16, less half the car's width and less 10 <<
		// 16.
		int maxX = 19660800 - player.halfWidth - 655360;
		// 5 units past the wall, the car is mirrored to 5 units inside. Slip is negated, spin is
		// halved and negated, and speed loses 1/16: 60000 - 3750.
		player.trackX = maxX + (5 << 16);
		player.slip = 100;
		player.spin = 40;
		player.speed = 60000;
		player.bounceOffWalls();
		assertEquals(maxX - (5 << 16), player.trackX);
		assertEquals(-100, player.slip);
		assertEquals(-20, player.spin);
		assertEquals(60000 - (60000 >> 4), player.speed);
		player.trackX = -maxX - (5 << 16);
		player.bounceOffWalls();
		assertEquals(-maxX + (5 << 16), player.trackX);

		// A crash of 2 with 3 armour takes 2 armour and 1/8 of speed, from 80000 to 70000. With 1
		// armour left, armour ends at 0 and speed loses 3/8: 70000 - 3 * 8750.
		player.armour = 3;
		player.speed = 80000;
		player.crash(2);
		assertEquals(1, player.armour);
		assertEquals(70000, player.speed);
		assertTrue(player.sparking);
		player.crash(2);
		assertEquals(0, player.armour);
		assertEquals(70000 - 3 * (70000 >> 3), player.speed);
	}

	@Test
	public void carsThatMeetCollideAndTheOneBehindSlows() {
		// At the same x and 10 units apart, with the car behind twice as fast, they collide and
		// the one behind ends below 30000; 1000 units apart, they do not.
		Actor behind = BattleScreen.cars[1], ahead = BattleScreen.cars[2];
		behind.trackX = ahead.trackX = 0;
		behind.time = LAP;
		ahead.time = LAP + (10L << 16);
		behind.speed = 60000;
		ahead.speed = 30000;
		assertTrue(behind.collideWith(ahead, 10));
		assertTrue(behind.speed < 30000);

		ahead.time = LAP + (1000L << 16);
		assertFalse(behind.collideWith(ahead, 10));
	}

	@Test
	public void fireLocksTheNearestCarAheadAndHitsIt() {
		// Cars 3 and 4 are only 60 units ahead, yet the lock goes to the car 500 ahead.
		Actor near = BattleScreen.cars[1], far = BattleScreen.cars[2];
		player.time = LAP;
		near.time = LAP + (500L << 16);
		far.time = LAP + (3000L << 16);
		BattleScreen.cars[3].time = BattleScreen.cars[4].time = LAP + (60L << 16);
		player.ammo = 2;
		// 0x80 fires, spending one ammo and starting a lock; firing again while locked spends
		// nothing.
		player.applyPhysics(10, 0, 0x80, 0);
		assertEquals(1, player.ammo);
		assertTrue(player.lockTimer > 0);
		player.applyPhysics(10, 0, 0x80, 0);
		assertEquals(1, player.ammo);
		near.speed = 80000;
		// After 1200 ms the shot lands: the locked car sparks and loses 1/8 of its speed, and the
		// far one is untouched.
		player.applyPhysics(1200, 0, 0, 0);
		assertTrue(near.sparking);
		assertEquals(80000 - (80000 >> 3), near.speed);
		assertFalse(far.sparking);
	}

	@Test
	public void opponentsBoostWhenBehindAndRefillNitro() {
		Actor opponent = BattleScreen.cars[1];
		// An opponent 3000 units behind the player boosts while it has nitro.
		opponent.nitro = 1000;
		player.time = opponent.time + (3000L << 16);
		opponent.update(10);
		assertTrue(opponent.boosting);

		player.time = opponent.time;
		// A refillTimer of 5 runs out in a 10 ms update, giving 3000 nitro, 1 ammo and a timer of
		// BattleScreen.timeLimit.
		opponent.boosting = false;
		opponent.nitro = 0;
		opponent.ammo = 0;
		opponent.refillTimer = 5;
		opponent.update(10);
		assertEquals(3000, opponent.nitro);
		assertEquals(1, opponent.ammo);
		assertEquals(BattleScreen.timeLimit, opponent.refillTimer);
	}

	@Test
	public void spritesPaintFromTheFarthestDown() {
		SortedSprite.clearAll();
		// Each sprite paints its letter into order, so the string records the paint order.
		final StringBuffer order = new StringBuffer();
		SortedSprite[] sprites = new SortedSprite[3];
		for (int i = 0; i < 3; i++) {
			final String name = "abc".substring(i, i + 1);
			sprites[i] = new SortedSprite() {
				protected void paint(Graphics g) {
					order.append(name);
				}
			};
		}
		// The sprites are 5, 1 and 3 past the player's time. sortByDepth orders them farthest
		// first, paintAbove stops before the depth of b, and continuePaint paints what is left.
		player.time = 1000;
		sprites[0].time = 1005;
		sprites[1].time = 1001;
		sprites[2].time = 1003;
		SortedSprite.sortByDepth();
		Graphics g = Image.createImage(130, 130).getGraphics();
		SortedSprite.paintAbove(g, sprites[1].depth);
		assertEquals("ac", order.toString());
		SortedSprite.continuePaint(g);
		assertEquals("acb", order.toString());
	}
}
