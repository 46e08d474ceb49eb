/*
 * Drives one race session as a state machine: paint and handleInput both switch on the static
 * state, moving through loading, a stage preview with upgrade purchases, a start countdown, the
 * race, a result panel and a shop, then back to loading or out to the menu. Loading and leaving
 * run on a separate thread in run, which waits until handleInput has counted the 2000 ms
 * transition timer down and cleared loadPending. During the race handleInput advances the clock
 * and the arena, and checkRoundEnd ranks the player and pays coins once the finish condition is
 * met. Per-weapon ammo, armour and nitro live in static saved arrays: loadWeapon copies them onto
 * the player before racing, saveWeapon copies them back afterwards, and the upgrade keys buy and
 * sell against coins. The HUD redraws its top and bottom bands only when a tracked value changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The race screen: runs the game's states for the race, the upgrades, the shop and the result. */
public final class BattleScreen implements Runnable {
    /**
     * State codes shared by paint and handleInput. They are not numbered in flow order: ST_EXIT is
     * 4, while ST_END_ROUND, the state in which the race is driven, is 5. State 0, set by the
     * constructor and after leaving, matches no case, so nothing is drawn or handled.
     */
    private static final int ST_LOAD = 1, STAGE_PREVIEW = 2,
            ST_BATTLE = 3, ST_END_ROUND = 5, ST_RESULT = 6,
            ST_EXIT = 4, ST_SHOP = 7;

    /**
     * Set when a HUD band must be redrawn: the timer and speed band at the top, or the weapon,
     * ammo, nitro, rank and armour band at the bottom. drawHud clears each flag after drawing and
     * sets it again when a tracked value changes.
     */
    boolean topDirty;
    boolean bottomDirty;
    /**
     * Left edges of the three frames packed side by side in levelBanner. Frame i spans
     * frameOffsets[i] up to frameOffsets[i+1], so the frame widths are 79, 91 and 73.
     */
    final static int frameOffsets[] = {0, 79, 170, 243};
    static TextRenderer messageBox;
    static TextRenderer highScoreText = new TextRenderer("-", 0);
    static TextRenderer bonusText = new TextRenderer("-", 0);
    public static boolean paused, levelWon, allCleared, finalTextShown;

   /**
    * Upgrade prices and caps. The ammo tables have five entries and are indexed by equippedMain;
    * the armour and nitro tables have four and are indexed by equippedSide. Nitro is counted in
    * milliseconds and traded in steps of 1000.
    */
   static final int ammoCosts[] = new int[]{25, 50, 75, 100, 125},
   armourCosts[] = new int[]{10, 15, 20, 25},
   nitroCosts[] = new int[]{40, 60, 80, 100},
   ammoLimits[] = new int[] {20, 18, 16, 12, 10}, armourLimits[] = new int[] {10, 10, 10, 10},
   nitroLimits[] = new int[]{30000, 28000, 26000, 24000},
   ammoRefills[] = new int[] {10, 8, 8, 6, 4},
   damageLevels[] = new int[] {1, 1, 2, 2, 3};

   /**
    * Saved stock per weapon, copied to and from the player by loadWeapon and saveWeapon. Armour
    * starts full and nitro starts at one eighth of its cap, for example 30000 >> 3 = 3750 for side
    * weapon 0.
    */
   static int coins = 0, unusedSlots[] = new int[] {0, 0, 0, 0, 0},
   savedAmmo[] = {0, 0, 0, 0, 0},
   savedArmour[] = {armourLimits[0], armourLimits[1], armourLimits[2], armourLimits[3]},
   savedNitro[] = {nitroLimits[0] >> 3, nitroLimits[1] >> 3, nitroLimits[2] >> 3, nitroLimits[3] >> 3};

    /**
     * Equals 5, the length of unusedSlots. buildMessage caps ownedMain at weaponSlotCount - 4
     * through weaponSlotCount - 1, that is 1 to 4.
     */
    final static int weaponSlotCount = unusedSlots.length;
    /**
     * ownedMain and ownedSide are the highest unlocked indices, and equippedMain and equippedSide
     * are the ones in use. stage indexes bestTimes and is shown on screen as stage + 1.
     */
    static int unlockedLevel = 0, ownedMain = 0, ownedSide = 0, equippedMain = 0, equippedSide = 0,
    stage = 0, multiplier = 1, playerRank = 10;
    static String[] menuLines;
    static int state;
    /**
     * Stays true while the 2000 ms transition runs. The loader thread in run waits on it, and
     * handleInput clears it when transitionTimer runs out.
     */
    boolean loadPending = true;
    int transitionTimer, blinkPhase = 0;
    /**
     * Best finishing time in whole seconds for each of the nine stages, starting at 600.
     * elapsedTime counts seconds of race, and subSecondTime holds the milliseconds towards the
     * next second.
     */
    public static int bestTimes[] = new int[]{600, 600, 600, 600, 600, 600, 600, 600, 600},
    elapsedTime = 0, subSecondTime = 0;
    static Assets gameHost;
    static TerrainRenderer arena = null;
    static Actor cars[];
    Image sideWeaponImages[], mainWeaponImages[], selectedItem = null, menuBackground = null;
    static Image levelBanner, lossImage, statusBar, timerBackground, blinkWarning, lifeIcon,
    overlayImage = null;
    /**
     * flashTimer counts down the rising overlay drawn by drawOverlay. countdown is the start
     * countdown in milliseconds, set to 5000 on load.
     */
    static int flashTimer = 0, countdown = 0;
    TextRenderer ammoLabel = new TextRenderer(), rankLabel = new TextRenderer(),
    speedLabel = new TextRenderer(), timeLabel = new TextRenderer();
    /**
     * Values last drawn by drawHud, compared on each frame to decide whether a band is dirty.
     */
    int lastTime, lastSpeed, lastSecs, lastRank, lastAmmo, lastArmour, lastLockTimer;
    int menuCursor;
    static int timeLimit = 60000;
    /**
     * Resets the screen to state 0 with both HUD bands dirty and takes the weapon icons from
     * Assets. cars gets ten slots, slot 0 being the player, which stay empty until loading runs.
     */
    public BattleScreen(Assets host) {
        new TextRenderer(); host.clearMenuImages(); menuCursor = 0; paused = false;
        topDirty = bottomDirty = true; state = 0; gameHost = host;
        mainWeaponImages = Assets.mainIconImages;
        sideWeaponImages = Assets.sideIconImages;
        selectedItem = null;
        cars = new Actor[10]; overlayImage = null;
        new TextRenderer("1");
    }

    /**
     * Drops the arena, sprites, cars and the two banner images so the next load rebuilds them. It
     * dereferences arena, so a level must be loaded when it is called.
     */
    final void releaseResources() {
        arena.releaseImages();
        arena = null;
        SortedSprite.clearAll();
        if (cars != null) {
            for (int i = 0; i < cars.length; i++) cars[i] = null;
            cars = null;
        }
        levelBanner = null; lossImage = null;
    }

    /**
     * Body of the thread that startLoading and startLeaving start. Both branches first spin until
     * handleInput has run the transition timer down and cleared loadPending, so the work starts
     * only once the screen has faded.
     */
    public final void run() {
        if (state == ST_LOAD) {
            while (loadPending) Thread.yield();
            System.out.println("ST_LOAD 1");Thread.yield(); arena = new TerrainRenderer(0, 12, 130, 94, 65, 43, 200);
            // Each image is loaded only when its field is null, so images kept across restarts are
            // reused. releaseResources clears levelBanner and lossImage, so those two load again.
            System.out.println("ST_LOAD 2");if (levelBanner == null) levelBanner = Assets.loadImage(13742, 356, 2);
                if (lossImage == null) lossImage = Assets.loadImage(14098, 206, 2);
                System.out.println("ST_LOAD 3"); if (statusBar == null) statusBar = Assets.loadImage(16515, 778, 2);
                System.out.println("ST_LOAD 4"); if (timerBackground == null) timerBackground = Assets.loadImage(17293, 473, 2);
                System.out.println("ST_LOAD 5"); if (blinkWarning == null) blinkWarning = Assets.loadImage(17766, 157, 2);
                System.out.println("ST_LOAD 6"); if (lifeIcon == null) lifeIcon = Assets.loadImage(17923, 154, 2);
                System.out.println("ST_LOAD 7"); if (menuBackground == null) menuBackground = Assets.loadImage(7093, 305, 1);
                // The player's car takes the equipped side and main weapons, and is published as
                // Actor.player before the opponents are built.
                System.out.println("ST_LOAD 8");Actor.player = cars[0] = new Actor(arena, equippedSide, equippedMain);
                // Cars 1..ownedSide take side weapon i and a random main weapon in the range
                // 0..ownedMain. The rest pick both weapons at random among the owned ones.
                // Math.abs of nextInt() % n keeps the value in the range 0..n-1.
                System.out.println("ST_LOAD 9"); for (int i = 1; i < cars.length; i++) if (i <= ownedSide)
                cars[i] = new Actor(arena, i, Math.abs(Actor.random.nextInt() % (ownedMain + 1)));
                else cars[i] = new Actor(arena, Math.abs(Actor.random.nextInt() % (ownedSide + 1)),
                Math.abs(Actor.random.nextInt() % (ownedMain + 1)));
                // The arena gets a reference to this same array, not a copy.
                System.out.println("ST_LOAD 10");arena.actors = cars; Thread.yield();
                // loadWeapon must run after cars[0] is created, because it writes into
                // Actor.player. The opponents are then placed at increasing 2560-unit steps, in
                // 16.16 fixed point.
                loadWeapon(); System.out.println("ST_LOAD 11"); for (int i = 1; i < cars.length; i++) cars[i].advance(0x960000,(2560 * i) << 16);
                // The rank shows 10 until the first ranking. arena.update with 1 ms and no input
                // lays out the first frame, and ST_BATTLE then runs the 5000 ms countdown down.
                System.out.println("ST_LOAD 12");playerRank = 10; arena.update(1, 0, 0, 0); countdown = 5000;
                state = STAGE_PREVIEW; Assets.setMessages(StringTable.strings[69], StringTable.strings[1]);System.out.println("ST_LOAD 13");
                return;
            } else if (state == ST_EXIT) {
                while (loadPending) Thread.yield(); Thread.yield(); releaseResources();
                // Setting state 0 stops paint and handleInput from acting on the released level
                // before the host switches back to the menu.
                state = 0; gameHost.loadMenuImages(true);
                gameHost.returnToMenu(); return;
            }
    }

    /**
     * Both methods set the state before starting a new thread on run, which waits while
     * loadPending is true. Meanwhile transitionTimer 2000 drives the fade drawn by drawMenu.
     */
    public final void startLoading() { state = ST_LOAD; loadPending = true; transitionTimer = 2000; (new Thread(this)).start(); }
    public final void startLeaving() { state = ST_EXIT; loadPending = true; transitionTimer = 2000; (new Thread(this)).start(); }

    /**
     * Clears the current level and reloads the current stage. timeLimit shrinks by 500 per stage,
     * so stage 3 gives 20000 - 1500 = 18500.
     */
    public final void restartLevel() { arena = null; SortedSprite.clearAll();
 for (int i = 0; i < cars.length; i++) cars[i] = null;
    timeLimit = 20000 - stage * 500; startLoading(); }

    /**
     * Chooses what to draw from the state alone. Popups and banners are drawn after the arena so
     * they cover it.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case ST_LOAD:
                drawMenu(g, true); break;
            case STAGE_PREVIEW:
                drawUpgrades(g); if (paused) drawPopup(g); break;
            case ST_BATTLE:
                drawArena(g); drawLevelBanner(g); if (paused) drawPopup(g); break;
            case ST_EXIT:
                drawMenu(g, false); break;
            case ST_END_ROUND:
                drawArena(g); if (flashTimer > 0) drawOverlay(g); if (paused) drawPopup(g); break;
            case ST_RESULT:
                drawArena(g); drawLoseScreen(g); break;
            case ST_SHOP:
                drawShop(g); break;
            default: break;
        }
    }

    public final void drawArena(Graphics g) { if (arena != null) arena.render(g); drawHud(g); }

    public final void drawHud(Graphics g) {
        g.setClip(0, 0, 130, 130);
      // Speed is shown as the player's speed shifted down 8 bits, and nitro as whole seconds, so
      // nitro 7500 shows 7.
      int speed = Actor.player.speed >> 8, secs = Actor.player.nitro / 1000;
      // A crashed or out-of-armour player keeps the top band dirty on every frame, so the blinking
      // warning below keeps alternating.
      if (!topDirty)
         if (elapsedTime != lastTime || speed != lastSpeed ||
                 Actor.player.sparking || Actor.player.armour <= 0) topDirty = true;
      // A change in nitro seconds, rank, ammo, armour or lock timer redraws the whole bottom band.
      if (!bottomDirty)
         if (secs != lastSecs || playerRank != lastRank || Actor.player.ammo != lastAmmo ||
                 Actor.player.armour != lastArmour || Actor.player.lockTimer != lastLockTimer) bottomDirty = true;
      if (topDirty) {
         g.drawImage(timerBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
         lastSpeed = speed;
         speedLabel.setText(speed + "", 1);
         speedLabel.draw(g, 118, 2, Graphics.RIGHT | Graphics.TOP);
         // Time is drawn as mm:ss with leading zeros, so 605 seconds shows 10:05.
         lastTime = elapsedTime; int minutes = elapsedTime / 60, seconds = elapsedTime % 60;
         timeLabel.setText((minutes < 10 ? "0" + minutes : "" + minutes)
                 + ":" + (seconds < 10 ? "0" + seconds : "" + seconds), 1);
         timeLabel.draw(g, 27, 2, Graphics.RIGHT | Graphics.TOP);
         if (Actor.player.sparking || Actor.player.armour <= 0) {
         // blinkWarning holds two frames side by side. The clip shows one frame centred on x 65,
         // and blinkPhase, flipped on each redraw unless paused, shifts the image left by one
         // frame width to show the other frame.
         final int halfWidth = blinkWarning.getWidth() >> 1;
         final int xpos = (65 - (halfWidth >> 1)); if (!paused) blinkPhase = 1 - blinkPhase;
         g.setClip(xpos, 1, halfWidth, blinkWarning.getHeight());
         g.drawImage(blinkWarning, xpos - halfWidth * blinkPhase, 1, Graphics.LEFT | Graphics.TOP);
         g.setClip(0, 0, 130, 130);
      }
         topDirty = false;
      }
      if (bottomDirty) {
         g.drawImage(mainWeaponImages[equippedMain], 0, 130, Graphics.LEFT | Graphics.BOTTOM);
         g.drawImage(statusBar, 130, 130, Graphics.RIGHT | Graphics.BOTTOM);
         // While the lock timer runs, a frame is drawn round the weapon icon in the bottom left
         // corner.
         if (Actor.player.lockTimer > 0) {
         g.setColor(16711680); final int imgHeight = mainWeaponImages[equippedMain].getHeight();
         g.drawRect(0, 130 - imgHeight,
               mainWeaponImages[equippedMain].getWidth() - 1, imgHeight - 1);
      }
         lastLockTimer = Actor.player.lockTimer;
      lastAmmo = Actor.player.ammo;
         // Ammo is zero padded to two digits, so 7 shows as 07.
         ammoLabel.setText(Actor.player.ammo < 10 ? "0" + Actor.player.ammo : "" + Actor.player.ammo
         , 1);
         ammoLabel.draw(g, 39, 117, Graphics.RIGHT | Graphics.TOP);
      lastSecs = secs; g.setColor(0x50F0F0);
      // One bar per nitro second, up to 15 bars, each 2 pixels wide and 3 apart starting at x 55.
      // For example, 7 seconds draws bars ending at x 75.
      int value = 55, limit = lastSecs < 15 ? lastSecs : 15;
      for (int i = 0; i < limit; i++) {
         g.fillRect(value, 121, 2, 5); value += 3;
   }
      lastRank = playerRank;
      rankLabel.setText(playerRank + "", 1);
         rankLabel.draw(g, 125, 117, Graphics.RIGHT | Graphics.TOP);
         // One life icon per armour point, 5 pixels apart starting at x 53, so with armour 10 the
         // last icon starts at x 98.
         lastArmour = Actor.player.armour; int xpos = 53; for (int i = 0; i < Actor.player.armour; i++) {
              if (lifeIcon != null) g.drawImage(lifeIcon, xpos, 108, Graphics.LEFT | Graphics.TOP); xpos += 5;
      }
         bottomDirty = false;
      }
}

    /**
     * Picks the countdown frame: frame 0 above 2000 ms, frame 1 above 1000 ms, otherwise frame 2.
     * The white stripes are drawn in every case.
     */
    public final void drawLevelBanner(Graphics g) {
   int index; if (countdown > 2000) index = 0;
       else if (countdown > 1000) index = 1;
       else index = 2; g.setColor(16777215);
        for (int i = 0; i < 7; i++) g.fillRect(0, 25 + i * 3, 130, 2);
        // Below 2000 ms the frame is skipped whenever countdown % 1000 is over 800, so it blinks
        // off for the first 200 ms of each remaining second. The clip cuts one frame out of the
        // strip, and the image is shifted left by that frame's offset.
        if (countdown < 2000 && countdown % 1000 > 800) return; int imgWidth = (frameOffsets[index + 1] - frameOffsets[index]),
        imgHeight = levelBanner.getHeight(); g.setClip(65 - imgWidth / 2, 25 + imgHeight / 2, imgWidth, imgHeight);
        g.drawImage(levelBanner, 65 - imgWidth / 2 - frameOffsets[index], 25 + imgHeight / 2, Graphics.LEFT | Graphics.TOP);
	}

    public final void drawLoseScreen(Graphics g) { g.setColor(16777215); for (int i = 0; i < 8; i++) g.fillRect(0, 25 + i * 3, 130, 2);
    int imgWidth = lossImage.getWidth(), imgHeight = lossImage.getHeight();
    g.drawImage(lossImage, 65 - imgWidth / 2, 25 + imgHeight / 2, Graphics.LEFT | Graphics.TOP);
    // The panel grows from nothing to 110 by 65 as transitionTimer falls from 2000 to 0. At 1000
    // it is 55 wide and 65 - 32 = 33 high.
    int boxHeight = 65 - 65 * transitionTimer / 2000, boxWidth = 110 - 110 * transitionTimer / 2000;
   g.setColor(8913153); g.fillRect(65 - boxWidth / 2, 65 - boxHeight / 2, boxWidth, boxHeight);
   g.setColor(0xFFAFAF00); g.drawRect(65 - boxWidth / 2, 65 - boxHeight / 2, boxWidth, boxHeight);
   // The rank and prize texts appear only once the panel has fully opened.
   if (transitionTimer == 0) {
      if (highScoreText != null) highScoreText.draw(g, 65, 55, Graphics.HCENTER | Graphics.TOP);
         if (bonusText != null) bonusText.draw(g, 65, 75, Graphics.HCENTER | Graphics.TOP);
   }
    drawBottomBar(g);
}

    /**
     * Closes two bars from the top and bottom as the timer falls. At 2000 the height is negative
     * and clamped to 0, at 500 it is 15, and at 0 both bars are 65 high and meet in the middle.
     */
    final void drawFade(Graphics g) { g.setColor(8913153); int barHeight = 65 - transitionTimer / 10;
    if (barHeight < 0) barHeight = 0; g.fillRect(0, 0, 130, barHeight); g.fillRect(0, 130 - barHeight, 130, barHeight);}

    /**
     * Shows the fade until the transition timer reaches 0. After that it draws a filled screen
     * with the loading text and, when showLevel is set, the stage number as stage + 1. The labels
     * are built and cleared on every frame.
     */
    public final void drawMenu(Graphics g, boolean showLevel) {
      if (transitionTimer != 0) { drawFade(g); return; } g.setColor(8913153);
      g.fillRect(0, 0, 130, 130); TextRenderer label;
      if (showLevel) {
         label = new TextRenderer(StringTable.strings[51] + (stage + 1),
            0);
         label.draw(g, 65, 32, Graphics.HCENTER | Graphics.TOP);
         label.clearText();
      }
      label = new TextRenderer(StringTable.strings[47], 1);
      label.draw(g, 65, 65, Graphics.HCENTER | Graphics.TOP);
      label.clearText();
   }

    final void drawOverlay(Graphics g) { if (overlayImage != null) {
    // For its last 400 ms the overlay rises a quarter pixel per millisecond, reaching 100 pixels
    // at flashTimer 0. Before that its bottom sits at y 65. The clip keeps it below the top HUD
    // band.
    g.setClip(0, 16, 130, 114); int rise = flashTimer > 400 ? 0 : ((400 - flashTimer) >> 2);
    g.drawImage(overlayImage, 65, 65 - rise, Graphics.HCENTER | Graphics.BOTTOM); g.setClip(0, 0, 130, 130); } }

    public final void handleInput(int deltaMs, int dpadState, int keyState, int pointerState) {
        switch (state) {
            case ST_LOAD:
                // While loadPending is set, this counts the fade down. The frame on which the
                // timer reaches 0 clears loadPending, which releases the loader thread waiting in
                // run.
                Actor.running = true; if (loadPending) {
                if (transitionTimer > 0) transitionTimer -= deltaMs; else { transitionTimer = 0;
                loadPending = false; } return; }
                break;
            case STAGE_PREVIEW:
                // The cursor keys move over the upgrade rows and trade on them. 0x10 copies the
                // saved stock onto the player and starts the countdown; 0x20 leaves to the menu.
                handleCursor(keyState); if ((keyState & 0x20) != 0) { startLeaving(); return; }
                if ((keyState & 0x10) != 0) { loadWeapon(); state = ST_BATTLE; return; }
                break;
            case ST_BATTLE:
                // countdown falls on each frame. Once it drops below 0, the race state starts with
                // the clock at zero and both HUD bands dirty.
                elapsedTime = 0; countdown -= deltaMs;
				if (countdown < 0) { state = ST_END_ROUND; Actor.running = false;
				elapsedTime = 0; subSecondTime = 0; bottomDirty = topDirty = true; }
                // True only on the frame that crosses 900 ms. For example, from 950 with a 100 ms
                // step, the new value 850 is at most 900 and 850 + 100 is at least 900.
                if (countdown <= 900 && (countdown + deltaMs >= 900)) SoundPlayer.play(1);
                break;
            case ST_EXIT :
                Actor.running = true; if (loadPending) {
                if (transitionTimer > 0) transitionTimer -= deltaMs; else { transitionTimer = 0;
                loadPending = false; } return; }
                break;
            case ST_END_ROUND:
                // When paused, 0x10 resumes and 0x20 leaves. Both mark the HUD dirty so the whole
                // screen is repainted over the popup.
                if (paused) { if ((keyState & 0x10) != 0) { paused = false; Actor.running = false;
                    messageBox = null; bottomDirty = topDirty = true; return;  } else if ((keyState &
                    0x20) != 0){ paused = false; Actor.running = false; startLeaving();
             bottomDirty = topDirty = true; return; } }
             else { subSecondTime += deltaMs; if (subSecondTime > 1000) { subSecondTime -= 1000;
             elapsedTime++; } arena.update(deltaMs, dpadState, keyState, pointerState); checkRoundEnd();
             if (flashTimer > 0) flashTimer -= deltaMs; if ((keyState & 0x20) != 0) {
             paused = true; Actor.running = true; messageBox =
             new TextRenderer(StringTable.strings[2],
             0); bottomDirty = true; topDirty = true;
             Assets.setMessages(StringTable.strings[3], StringTable.strings[1]); return;}
                  } break; case ST_RESULT:
             Actor.running = true; if (transitionTimer > deltaMs) {
             transitionTimer -= deltaMs; return;  } else transitionTimer = 0;
             if ((keyState & 0x20) != 0) { buildMessage();
             // The first else binds to the allCleared test and the last else to levelWon. The hint
             // strings are chosen for three cases: won with all stages cleared, won, or lost.
             saveWeapon(); state = ST_SHOP; transitionTimer = 2000; if (levelWon)
             if (allCleared) Assets.setMessages(null, StringTable.strings[1]);
             else Assets.setMessages(StringTable.strings[50], StringTable.strings[1]);
             else Assets.setMessages(StringTable.strings[49], StringTable.strings[1]); return;  } break;
            case ST_SHOP: if (transitionTimer > deltaMs) { transitionTimer -= deltaMs; return;  }
             else transitionTimer = 0;
             // After the fade, 0x1090 starts another race unless all stages are cleared, moving to
             // the next stage only after a win. No return follows restartLevel, so the key checks
             // below still run in the same frame.
             if ((keyState & 0x1090) != 0 && !allCleared) {
             if (levelWon) if (stage <= unlockedLevel) stage++;
             allCleared = levelWon = false; restartLevel();  }
             if ((keyState & 0x20) != 0) { startLeaving(); return;  }
             // 0x100 equips the item just unlocked, which is recognised by comparing selectedItem
             // by reference with the newest owned icon. The new weapon's stock is loaded, and all
             // stock is then saved.
             if ((keyState & 0x100) != 0) { if (selectedItem ==
             mainWeaponImages[ownedMain]) { equippedMain = ownedMain;
             Actor.player.weaponType = equippedMain; loadWeapon(); selectedItem = null; System.out.println("weaponID=" + equippedMain); }
             else if (selectedItem == sideWeaponImages[ownedSide]) {
             equippedSide = ownedSide; Actor.player.skinIndex =
             equippedSide; loadWeapon(); selectedItem = null;  }
             saveWeapon();  } break;
         default: break;
      }
    }
/**
     * Works out the player's rank, and once the player has run far enough ends the round and pays
     * the prize.
     */
    final void checkRoundEnd() {
        playerRank = 1;
        // Rank starts at 1 and rises once for each car whose time is greater than the player's,
        // so equal times share a rank. Because cars[0] is the player itself, that entry never
        // counts.
        for (int i = 0; i < cars.length; i++) if (Actor.player.time <
        cars[i].time) playerRank++;
        // Dividing the player's time by 2^33 gives multiplier. The round ends once it exceeds 1,
        // that is when the time reaches 2^34.
        multiplier = (int)(Actor.player.time / 8589934592L);
        if (multiplier > 1) { transitionTimer = 2000; state = ST_RESULT;
        // Ranks 1 to 3 earn (4 - rank) * 100 plus 10 per stage, so rank 2 in stage 3 gives 230.
        // Other ranks earn 20 plus 5 per stage, so 35 in stage 3.
        int moneyGain = playerRank <= 3 ? (((4 - playerRank) * 100) + (stage * 10)) : (20 + stage * 5);
        // Only a win that beats the stored best time records it, adds 200 coins and shows the
        // time. Any other finish shows the rank.
        if (playerRank == 1) { if (elapsedTime < bestTimes[stage]) { bestTimes[stage] = elapsedTime;
        // elapsedTime counts seconds; the text reads as mm:ss, for example 75 gives 01:15.
        int minutes = elapsedTime / 60, seconds = elapsedTime % 60; moneyGain = moneyGain + 200; highScoreText.setText
        (StringTable.strings[76] + " " + (minutes < 10 ? "0" + minutes : "" + minutes) + ":" + (seconds
        < 10 ? "0" + seconds : "" + seconds), 0);  } else highScoreText.setText(StringTable.strings[48]
        + " " + playerRank, 0);
        }  else highScoreText.setText(StringTable.strings[48]
        + " " + playerRank, 0);
        // Coins are credited and saved at once, before the player leaves the result panel.
        coins = coins + moneyGain; bonusText.setText(StringTable.strings[64] + " " + moneyGain, 0);
        Assets.setMessages(null, StringTable.strings[50]); Assets.saveParams();  } }

    /**
     * After the fade, stacks the wrapped message lines at x 85 beside menuBackground and draws a
     * divider under the text, or at y 36 if the text is shorter. Any newly unlocked item is
     * centred between the divider and the 16 pixel bottom bar; with the divider at 36 it sits at y
     * 36 + 39 = 75.
     */
    public final void drawShop(Graphics g) {
        if (transitionTimer != 0) { drawFade(g); return; }
        g.setColor(8913153); g.fillRect(0, 0, 130, 130);
        if (menuLines != null) { 
    int offset = 2;
          g.drawImage(menuBackground, 2, 2, Graphics.LEFT | Graphics.TOP); int offset2 = 0;
      for (int i = 0; i < menuLines.length; i++) {
         TextRenderer label = new TextRenderer(menuLines[i], 1);
          label.draw(g, 85, offset, Graphics.HCENTER | Graphics.TOP); offset += TextRenderer.heightForMode(0);
          label.clearText();
      }
      if (offset > 36) offset2 = offset; else offset2 = 36; g.setColor(0xFFAFAF00);
      g.fillRect(0, offset2, 130, 1); if (selectedItem != null) {
       g.drawImage(selectedItem, 65, offset2 + (130 - offset2 - 16) / 2, Graphics.HCENTER | Graphics.VCENTER); TextRenderer weaponName = null;
      if (selectedItem == mainWeaponImages[ownedMain])
         weaponName = new TextRenderer(StringTable.strings[63],
         1); else if (selectedItem == sideWeaponImages[ownedSide])
         weaponName = new TextRenderer(StringTable.strings[62],
         1); if (weaponName != null) weaponName.draw(g, 65, 110, Graphics.HCENTER | Graphics.BOTTOM);
   }
   }
    drawBottomBar(g);}

    /**
     * Runs once when the result is dismissed. A win first grants the newest stage's reward and
     * then picks the message. A loss plays sound 4 and picks the text by rank, so rank 2 gives
     * string 34 and rank 10 gives string 42.
     */
    final void buildMessage() { selectedItem = null; menuLines = null; String lines; if (playerRank == 1) { levelWon = true; SoundPlayer.play(3);
	  // Rewards come only when the won stage equals unlockedLevel, so replays of earlier stages
	  // grant nothing. Odd stages 1 to 7 unlock the next main weapon and even stages 2 to 6 the
	  // next side weapon, each guarded by a cap that keeps ownedMain within 4 and ownedSide within
	  // 3.
	  if (stage == unlockedLevel && unlockedLevel <= 8) { switch (stage) {
	     case 0 : Actor.player.ammo = savedAmmo[equippedMain]; break;
	     case 1 : if (ownedMain < (weaponSlotCount - 4)) ownedMain++; selectedItem = mainWeaponImages[ownedMain]; break;
	     case 2 : if (ownedSide < 1) ownedSide++; selectedItem = sideWeaponImages[ownedSide]; break;
	     case 3 : if (ownedMain < (weaponSlotCount - 3)) ownedMain++; selectedItem = mainWeaponImages[ownedMain]; break;
	     case 4 : if (ownedSide < 2) ownedSide++;  selectedItem = sideWeaponImages[ownedSide]; break;
	     case 5 : if (ownedMain < (weaponSlotCount - 2)) ownedMain++;  selectedItem = mainWeaponImages[ownedMain]; break;
	     case 6 : if (ownedSide < 3) ownedSide++; selectedItem = sideWeaponImages[ownedSide]; break;
	     case 7 : if (ownedMain < (weaponSlotCount - 1)) ownedMain++; selectedItem = mainWeaponImages[ownedMain]; break;
	     // Winning stage 8 sets allCleared, which stops the shop from starting another race.
	     case 8 : allCleared = true; break;
	    // The reward text 25 + unlockedLevel is shown when an item was unlocked, on the first win
	    // of stage 0, and once for the final stage; unlockedLevel then rises, up to 8. Replays
	    // show string 46 once all stages are unlocked, and otherwise one of strings 43 to 45 at
	    // random.
	    default : break; } if (stage != 0 && selectedItem != null)
	     lines = StringTable.strings[25 + unlockedLevel]; else if (stage == 0 && unlockedLevel == 0)
	     lines = StringTable.strings[25 + unlockedLevel]; else if (stage == 8 && unlockedLevel == 8
	     && allCleared && !finalTextShown) { lines = StringTable.strings[25 + unlockedLevel]; finalTextShown = true;  }
	     else lines = StringTable.strings[24]; if (unlockedLevel < 8) unlockedLevel++;  }
	     else if (unlockedLevel == 8) lines = StringTable.strings[46];
	     else { int messageRoll = Math.abs(Actor.random.nextInt() % 3); lines = StringTable.strings[43 +
	     messageRoll];  }  } else { SoundPlayer.play(4); lines = StringTable.strings[34 +
playerRank - 2];  } menuLines = Assets.wrapText(lines, 90, 1);  }

    /**
     * Main-weapon values are keyed by equippedMain, and armour and nitro are keyed by equippedSide.
     * saveWeapon and loadWeapon must use the same keys.
     */
    final void saveWeapon() { savedAmmo[equippedMain] = Actor.player.ammo; savedArmour[equippedSide]
    = Actor.player.armour; savedNitro[equippedSide] = Actor.player.nitro; }

    /**
     * Called before each race and after equipping a new item. It reads the same keys that
     * saveWeapon writes.
     */
    final void loadWeapon() { Actor.player.ammo = savedAmmo[equippedMain]; Actor.player.armour =
    savedArmour[equippedSide]; Actor.player.nitro = savedNitro[equippedSide]; }

    /**
     * Draws a fixed 110 by 65 panel in the middle of the screen with the pause message, followed
     * by the hint bar.
     */
    final void drawPopup(Graphics g) { g.setColor(8913153); g.fillRect(10, 32, 110, 65);
    g.setColor(0xFFAFAF00); g.drawRect(10, 32, 110, 65); if (messageBox != null) messageBox.draw(g, 65, 65,
    Graphics.HCENTER | Graphics.TOP);
    drawBottomBar(g); }

    /**
     * The hint bar rises with the transition: 0 high at timer 2000, 8 at 1000 and the full 16 at
     * 0. The hints are drawn only at 0.
     */
    final void drawBottomBar(Graphics g){ int boxHeight = 16 - 16 * transitionTimer / 2000; g.setColor(8913153);
        g.fillRect(0, 130 - boxHeight, 130, boxHeight); g.setColor(0xFFAFAF00);
        g.fillRect(0, 130 - boxHeight, 130, 1);
        if (transitionTimer == 0) Assets.drawHints(g); }

    /**
     * Up keys 0x201 and down keys 0x8002 move menuCursor over row 0 (nitro), row 1 (ammo) and row
     * 2 (armour), wrapping at both ends. 0x2008 buys one unit of the current row when coins exceed
     * its price and stock is below the cap; nitro comes in units of 1000. 0x804 sells one unit
     * back for the full price while any is left.
     */
    final void handleCursor(int keyBits) { if ((keyBits & 0x201) != 0) {
    menuCursor--; if (menuCursor < 0) { menuCursor = 2; return;
    } } if ((keyBits & 0x8002) != 0){ menuCursor++; if (menuCursor > 2)
    { menuCursor = 0; return;  } } if ((keyBits & 0x2008) != 0){ switch
    (menuCursor) { case 0 : if (coins > nitroCosts[equippedSide] && savedNitro[equippedSide] <
    nitroLimits[equippedSide]) { coins = coins - nitroCosts[equippedSide]; savedNitro[equippedSide]
    += 1000;  } break; case 1 : if (coins > ammoCosts[equippedMain] && savedAmmo[equippedMain] <
    ammoLimits[equippedMain]) { coins = coins - ammoCosts[equippedMain]; savedAmmo[equippedMain]++;
    }  break; case 2 : if (coins > armourCosts[equippedSide] && savedArmour[equippedSide] <=
    armourLimits[equippedSide] - 1) { coins = coins - armourCosts[equippedSide]; savedArmour[equippedSide]++;
    }  break;  default : break;  }  return; } if ((keyBits & 0x804) != 0)
    { switch (menuCursor) { case 0 : if (savedNitro[equippedSide] >= 1000) { coins = coins + nitroCosts[equippedSide];
    savedNitro[equippedSide] -= 1000; } break; case 1 : if (savedAmmo[equippedMain] > 0) { coins =
    coins + ammoCosts[equippedMain]; savedAmmo[equippedMain]--; }  break; case 2 : if (savedArmour[equippedSide]
    > 0) { coins = coins + armourCosts[equippedSide]; savedArmour[equippedSide]--; } } }  }

    /**
     * Draws the coins beside the coin icon at top right, the side weapon icon at top left and a
     * divider beneath it. Below that comes one row per upgrade, in the nitro, ammo, armour order
     * that menuCursor uses in handleCursor.
     */
    final void drawUpgrades(Graphics g) {
        g.setColor(8913153); g.fillRect(0, 0, 130, 130); int costX = 0, yOffset = 0;
        g.drawImage(TerrainRenderer.coinImages[2], 128, 2, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(sideWeaponImages[equippedSide], 2, 2, Graphics.LEFT | Graphics.TOP); int xPos = 128 - (TerrainRenderer.coinImages[2].getWidth() + 2);
        TextRenderer coinLabel = new TextRenderer();
        coinLabel.setText("" + coins, 0);
        coinLabel.draw(g, xPos, 2, Graphics.RIGHT | Graphics.TOP);
        yOffset = 2 + (sideWeaponImages[equippedSide].getHeight() + 2);
        g.setColor(0xFFAFAF00); g.fillRect(0, yOffset, 130, 1); yOffset += 8;
        Image[] icons = new Image[]{TerrainRenderer.fuelImages[0],
        TerrainRenderer.healthImages[0], TerrainRenderer.slowImages[0]}; 
		// Nitro stock shows as whole seconds. Prices use text mode 1 and stock values use mode 0.
		TextRenderer[] currentValues = new TextRenderer[]{new TextRenderer("" + savedNitro[equippedSide] / 1000, 0),
				new TextRenderer("" + savedAmmo[equippedMain], 0), 
                new TextRenderer("" + savedArmour[equippedSide], 0)}, costValues = new TextRenderer[]{new TextRenderer
                ("" + nitroCosts[equippedSide], 1), new TextRenderer("" + ammoCosts
                [equippedMain], 1), new TextRenderer("" + armourCosts[equippedSide], 1)};
        // Prices sit just right of the icon column at x 24, and stock is centred at x 94. The row
        // under menuCursor is marked with Assets.drawSideBars.
        costX = 24 + TerrainRenderer.slowImages[0].getWidth() + 2;
        // vertical offset that centres the text rows on the icons
        int textOffset = (TerrainRenderer.fuelImages[0].getHeight() - TextRenderer.heightForMode(0)) / 2;
        for (int i = 0; i < icons.length; i++) { g.drawImage(icons[i], 24, yOffset, Graphics.HCENTER | Graphics.TOP);
        costValues[i].draw(g, costX, yOffset + textOffset, Graphics.HCENTER | Graphics.TOP); currentValues[i].draw(g, 94, yOffset + textOffset,
        Graphics.HCENTER | Graphics.TOP); if (i == menuCursor) Assets.drawSideBars(g, yOffset + textOffset, 70, 118);
        // Each row steps down by its icon's height plus 4.
        yOffset += (icons[i].getHeight() + 4); } drawBottomBar(g); }
}
