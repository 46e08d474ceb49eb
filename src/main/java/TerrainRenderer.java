/*
 * Builds and draws a pseudo-3D track made of 16 projected slices, and places pickup items on a
 * looping track of 1024 segments. The constructor fills per-segment curvature tables and item
 * flags for the current stage, then loads images. Each frame, update() moves the actors and
 * applies pickups, then rebuilds the slice arrays from the player's position. render() paints the
 * sky, hills, ground and road sides, then the wall pillars, items and sprites, from far to near.
 * All geometry lives in static arrays shared by update, render, xAt and yAt, so render is skipped
 * until update has run once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TerrainRenderer {
  /**
   * Per-segment tables for 1024 track segments. slopeDeltas and detailDeltas hold curvature steps
   * that update() accumulates into angles. In trackFlags, the low nibble holds the item type (1 to
   * 7, 0 meaning empty) and 0x10, 0x20 or 0x40 selects the lane.
   */
  private static byte[] slopeDeltas = new byte[1024], detailDeltas = new byte[1024], trackFlags = new byte[1024];
  /**
   * Track segment index of each slice, where slice 0 is the nearest and slice 15 the farthest.
   */
  private static int[] phases = new int[16];
  private static int[] xs = new int[16], ys = new int[16];
  private static int[] depths = new int[16];
  private static int[] centerXs = new int[16], screenYs = new int[16];
  private static int[] leftXs = new int[16], rightXs = new int[16];
  /**
   * Screen pixels per world unit at each slice, in 16.16, taken from the projected half-width of
   * the road.
   */
  private static int[] slopeFactors = new int[16];
  /**
   * phaseOffset is the projection scale in 16.16, set by setOrigin and added to baseOffset in both
   * projection methods.
   */
  private static int originX, originY, phaseOffset, viewX, viewY, baseOffset;
  private static Image hillTile, groundTile;

  /**
   * Seven counts per stage, read at stage*7 + type, so the 70 entries cover stages 0 to 9.
   */
  static final byte[] itemCounts = {0, 20, 15, 0, 0, 0, 0, 0, 18, 15, 5, 0, 10, 0, 0, 15, 15, 4, 0, 10, 0, 5, 15, 15, 3, 0, 10, 5, 4, 15, 15, 2,
      1, 10, 6, 3, 12, 14, 2, 2, 9, 7, 2, 12, 13, 2, 2, 8, 8, 2, 12, 12, 2, 2, 7, 9, 3, 10, 10, 2, 1, 6, 10, 5, 10, 10, 2, 2, 5, 11};
  private static int shadowColor = 0xFF000000;
  private static int[] pillarColors = {0XFFAAA0AA, 0XFFA8A8A8, 0XFFA4A4A4, 0XFFA2A2A2, 0XFFA0A0A0, 0XFF909090, 0XFF808080, 0XFF707070,
      0XFF606060, 0XFF505050, 0XFF404040, 0XFF303030, 0XFF202020, 0XFF101010, 0XFF000000, 0XFF000000};
  private static int[] edgeColors = {0XFFEAEAEA, 0XFFC8C0C8, 0XFFB4B4B4, 0XFFB2B2B2, 0XFFA0A0A0, 0XFF909090, 0XFF808080, 0XFF707070,
      0XFF606060, 0XFF505050, 0XFF404040, 0XFF303030, 0XFF202020, 0XFF101010, 0XFF000000, 0XFF000000};

  static String label;
  static int accentColor, fadedAccent;
  static final int[] accentColors = {0XFF0000FF, 0XFF00FF00, 0XFFFF0000, 0XFFFFFF00, 0XFF00FFFF, 0XFFFFAE00};
  public static int clipX, clipY, clipWidth, clipHeight;
  /**
   * The horizon point just past slice 15, recomputed by every update(); these start values only
   * matter before the first update.
   */
  private static int tailY = 6553600;
  private static int tailDepth = 150994944;
  int scrollOffset;
  boolean ready = false;
  Actor[] actors;
  static boolean lateLevel;

  TerrainRenderer(int clipX0, int clipY0, int clipWidth0, int clipHeight0, int originX0, int originY0, int phase) {
    // The stage picks the accent colour, wrapping after six stages.
    accentColor = accentColors[BattleScreen.stage % accentColors.length];
    // Math.abs of nextInt() % 10 is 0 to 9, so the label is one of strings 52 to 61.
    label = StringTable.strings[52 + Math.abs(Actor.random.nextInt() % 10)];
    fadedAccent = accentColor & 0xAFFFFFFF;
    byte[][] slopeTable = {{0, -1, -2, -1, 0, 0, 1, 2, 1, 0}, {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}, {0, -1, -2, -1, 0, 0, 1, 2, 1, 0},
        {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}, {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}, {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}, {0, -1, -2, -1, 0, 0, 1, 2, 1, 0},
        {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}, {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}, {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}};
    byte[][] detailTable = {{0, -1, 0, -1, 0, 0, 1, 0, 1, 0}, {0, -1, 0, -1, 0, 0, 1, 0, 1, 0}, {0, -1, 0, -1, 0, 0, 1, 0, 1, 0},
        {0, -1, 0, -1, 0, 0, 1, 0, 1, 0}, {0, -1, 0, -1, 0, 0, 1, 0, 1, 0}};
    byte[] slopeRow = slopeTable[BattleScreen.stage];
    byte[] detailRow = detailTable[BattleScreen.stage / 2];
    int slopeIndex = 0, detailIndex = 0;
    // The counters advance on idx 0 itself. So entry 0 uses row[0], entries 1–20 use slopeRow[1],
    // and entries 1–10 use detailRow[1]. A slope row repeats every 200 entries and a detail row
    // every 100.
    for (int idx = 0; idx < slopeDeltas.length; idx++) {
      slopeDeltas[idx] = slopeRow[slopeIndex];
      detailDeltas[idx] = detailRow[detailIndex];
      if (idx % 20 == 0) {
        slopeIndex++;
        if (slopeIndex >= slopeRow.length) slopeIndex = 0;
      }
      if (idx % 10 == 0) {
        detailIndex++;
        if (detailIndex >= detailRow.length) detailIndex = 0;
      }
    }
    // Clear all flags before placing this stage's items, so no item from an earlier stage
    // survives.
    for (int idx = 0; idx < trackFlags.length; idx++) trackFlags[idx] = 0;
    for (byte type = 0; type < 7; type++) {
      byte count = itemCounts[BattleScreen.stage * 7 + type];
      for (int copy = 0; copy < count; copy++) {
        int pos;
        // The random start is 16 to 1019. Linear probing, which wraps modulo 1024, moves to the
        // next empty segment, so two items never share a segment.
        for (pos = 16 + Math.abs(Actor.random.nextInt() % 1004); trackFlags[pos] != 0; pos++, pos %= 1024);
        trackFlags[pos] = (byte) (type + 1);
        // The segment index modulo 3 fixes the lane. For example, 301 % 3 = 1 gives the left lane
        // (0x10), 302 gives the right lane (0x20) and 300 gives the centre lane (0x40).
        switch (pos % 3) {
          case 1:
            trackFlags[pos] |= 0x10;
            break;
          case 2:
            trackFlags[pos] |= 0x20;
            break;
          default:
            trackFlags[pos] |= 0x40;
            break;
        }
      }
    }
    // Tiles are reloaded only when none are loaded or the stage crosses the boundary at 5. The
    // hill scroll is reset only in that case.
    if (hillTile == null || (BattleScreen.stage >= 5) != lateLevel) {
      hillTile = null;
      if (BattleScreen.stage >= 5) {
        lateLevel = true;
        hillTile = Assets.loadImage(3822, 2523, 1);
        groundTile = Assets.loadImage(6753, 340, 1);
      } else {
        lateLevel = false;
        hillTile = Assets.loadImage(0, 3822, 1);
        groundTile = Assets.loadImage(6345, 408, 1);
      }
      this.scrollOffset = 0;
    }
    // The near and middle item icons are loaded once and kept across instances. The far icons come
    // from loadSmallImages.
    if (boostImages[1] == null) boostImages[1] = Assets.loadImage(14304, 137, 2);
    if (boostImages[0] == null) boostImages[0] = Assets.loadImage(14441, 155, 2);

    if (fuelImages[1] == null) fuelImages[1] = Assets.loadImage(14596, 137, 2);
    if (fuelImages[0] == null) fuelImages[0] = Assets.loadImage(14733, 149, 2);

    if (coinImages[1] == null) coinImages[1] = Assets.loadImage(14882, 189, 2);
    if (coinImages[0] == null) coinImages[0] = Assets.loadImage(15071, 255, 2);

    if (slowImages[1] == null) slowImages[1] = Assets.loadImage(15326, 161, 2);
    if (slowImages[0] == null) slowImages[0] = Assets.loadImage(15487, 201, 2);

    if (shieldImages[1] == null) shieldImages[1] = Assets.loadImage(15688, 124, 2);
    if (shieldImages[0] == null) shieldImages[0] = Assets.loadImage(15812, 134, 2);

    if (healthImages[1] == null) healthImages[1] = Assets.loadImage(15946, 132, 2);
    if (healthImages[0] == null) healthImages[0] = Assets.loadImage(16078, 143, 2);

    if (mineImages[1] == null) mineImages[1] = Assets.loadImage(16221, 138, 2);
    if (mineImages[0] == null) mineImages[0] = Assets.loadImage(16359, 156, 2);
    setClip(clipX0, clipY0, clipWidth0, clipHeight0);
    setOrigin(originX0, originY0, phase);
    // The camera height is fixed at -60 in 16.16 and is used by toScreenY.
    viewY = -3932160;
  }

  /** Item icons, indexed by size: 0 near, 1 middle, 2 far. */
  public static Image[] boostImages = {null, null, null};
  public static Image[] fuelImages = {null, null, null};
  public static Image[] coinImages = {null, null, null};
  public static Image[] slowImages = {null, null, null};
  public static Image[] shieldImages = {null, null, null};
  public static Image[] healthImages = {null, null, null};
  public static Image[] mineImages = {null, null, null};

  /**
   * Fills slot 2, the far icon used for slices 10 to 14 in renderPillars. Slots already loaded are
   * kept.
   */
  static final void loadSmallImages() {
    if (boostImages[2] == null) boostImages[2] = Assets.loadImage(9116, 129, 0);
    if (fuelImages[2] == null) fuelImages[2] = Assets.loadImage(9245, 127, 0);
    if (coinImages[2] == null) coinImages[2] = Assets.loadImage(9372, 141, 0);
    if (slowImages[2] == null) slowImages[2] = Assets.loadImage(9513, 138, 0);
    if (shieldImages[2] == null) shieldImages[2] = Assets.loadImage(9651, 120, 0);
    if (healthImages[2] == null) healthImages[2] = Assets.loadImage(9771, 124, 0);
    if (mineImages[2] == null) mineImages[2] = Assets.loadImage(9895, 130, 0);
  }

  final void setOrigin(int x, int y, int phase) {
    originX = x;
    originY = y;
    phaseOffset = phase << 16;
  }

  final void setClip(int x, int y, int width, int height) {
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
  }

  /**
   * Perspective projection: the offset from the camera is divided by the depth, scaled by
   * phaseOffset + baseOffset, then its integer part is added to the screen origin.
   */
  static final int toScreenX(int x, int depth) {
    int scaled = FixedMath.divide(x - viewX, depth);
    return originX + (FixedMath.multiply(scaled, phaseOffset + baseOffset) >> 16);
  }

  static final int toScreenY(int y, int depth) {
    int scaled = FixedMath.divide(y - viewY, depth);
    return originY + (FixedMath.multiply(scaled, phaseOffset + baseOffset) >> 16);
  }

  /**
   * Turns a 16.16 track position into a segment (128 units each) and returns that segment's
   * curvature step in radians.
   */
  final int slopeAt(long pos) {
    int index = (int) (pos >> 16) / 128;
    return slopeDeltas[index % 1024] * FixedMath.DEGREE_TO_RADIAN;
  }

  /** Tests every pair of actors for a collision; returns true if any pair collided. */
  final boolean checkCollisions(int time) {
    // Each unordered pair is tested once. collideWith runs for every pair even after a hit, so
    // every collision still happens.
    boolean hit = false;
    for (int i = 0; i < actors.length - 1; i++)
      for (int j = i + 1; j < actors.length; j++) if (actors[i].collideWith(actors[j], time)) hit = true;
    return hit;
  }

  public final void update(int time, int y, int width, int height) {
    Actor.player.applyPhysics(time, y, width, height);
    for (int i = 0; i < actors.length; i++) this.actors[i].update(time);
    for (int i = 0; i < actors.length; i++) this.applyEffect(this.actors[i]);
    this.checkCollisions(time);
    // The camera follows half of the player's sideways offset.
    viewX = Actor.player.trackX >> 1;
    // The first slice is placed at the first segment boundary beyond the player's position less
    // 512 units.
    long shifted = Actor.player.time - 33554432L;
    long scaled = shifted + phaseOffset + baseOffset;
    // The segment after the one holding `scaled`. For example, with scaled at 300 in 16.16,
    // segment = 300/128 + 1 = 3, and fraction = 384 − 300 = 84 in 16.16.
    int segment = (int) ((scaled >> 16) / 128L + 1L);
    int fraction = (int) (((long) (segment * 128) << 16) - scaled);
    int nextIndex = phases[0] = segment % 1024;
    int slopeSum = slopeDeltas[nextIndex];
    int detailSum = detailDeltas[nextIndex];
    // This equals phaseOffset + baseOffset + fraction. The nearest slice sits at the projection
    // scale plus the distance left to its boundary.
    depths[0] = (int) (scaled - shifted + fraction);
    xs[0] = FixedMath.multiply(fraction, FixedMath.sin(slopeSum * FixedMath.DEGREE_TO_RADIAN));
    ys[0] = FixedMath.multiply(fraction, FixedMath.sin(detailSum * FixedMath.HALF_DEGREE_TO_RADIAN));
    int depth = depths[0];
    screenYs[0] = toScreenY(ys[0] + 6553600, depth);
    centerXs[0] = toScreenX(xs[0], depth);
    leftXs[0] = toScreenX(xs[0] - 19660800, depth);
    // The right edge mirrors the left edge about the centre, so the road is symmetric on screen.
    rightXs[0] = centerXs[0] + centerXs[0] - leftXs[0];
    // Screen half-width divided by the 300-unit half-width. For example, a half-width of 30 px
    // gives 0.1 in 16.16, which renderPillars multiplies by world sizes.
    slopeFactors[0] = FixedMath.divide((centerXs[0] - leftXs[0]) << 16, 19660800);
    for (int step = 1; step < 16; step++) {
      nextIndex = phases[step] = (nextIndex + 1) % 1024;
      // Curvature steps are summed, so the heading turns gradually. Each slice adds 128 units of
      // depth along the accumulated angle.
      slopeSum += slopeDeltas[nextIndex];
      detailSum += detailDeltas[nextIndex];
      xs[step] = xs[step - 1] + FixedMath.multiply(8388608, FixedMath.sin(slopeSum * FixedMath.DEGREE_TO_RADIAN));
      ys[step] = ys[step - 1]
          + FixedMath.multiply(8388608, FixedMath.sin(detailSum * FixedMath.HALF_DEGREE_TO_RADIAN));
      depths[step] = depths[step - 1] + 8388608;
      int depthStep = depths[step];
      screenYs[step] = toScreenY(ys[step] + 6553600, depthStep);
      centerXs[step] = toScreenX(xs[step], depthStep);
      leftXs[step] = toScreenX(xs[step] - 19660800, depthStep);
      rightXs[step] = centerXs[step] + centerXs[step] - leftXs[step];
      slopeFactors[step] = FixedMath.divide((centerXs[step] - leftXs[step]) << 16, 19660800);
    }
    int nextPos = (nextIndex + 1) % 1024;
    int nextSlope = slopeSum + slopeDeltas[nextPos];
    int nextDetail = detailSum + detailDeltas[nextPos];
    // Extends the road by what remains of a segment past slice 15. tailDepth then works out to
    // phaseOffset + baseOffset + 2048 units whatever `fraction` is, so the horizon stays at a
    // constant depth.
    int tailOffset = 8388608 - fraction;
    tailY = ys[15] + FixedMath.multiply(tailOffset, FixedMath.sin(nextDetail * FixedMath.HALF_DEGREE_TO_RADIAN));
    tailDepth = depths[15] + tailOffset;
    // The hills scroll sideways in proportion to speed, the curvature ahead and frame time.
    this.scrollOffset -= (Actor.player.speed * nextSlope * time) >> 10;
    this.ready = true;
    SortedSprite.sortByDepth();
  }

  /**
   * pos counts 128 per segment in plain integers. The index is clamped at 0 and 15, and between
   * slices it interpolates linearly. For example, pos 200 gives index 1 and frac 72/128, which is
   * 0.5625 in 16.16.
   */
  final int xAt(int pos) {
    int index;
    if ((index = pos / 128) < 0) {
      return xs[0];
    }
    if (index >= 15) {
      return xs[15];
    }
    int frac = FixedMath.divide((pos % 128) << 16, 8388608);
    return xs[index] + FixedMath.multiply(xs[index + 1] - xs[index], frac);
  }

  /**
   * Same interpolation as xAt, applied to the slice heights.
   */
  final int yAt(int pos) {
    int index;
    if ((index = pos / 128) < 0) {
      return ys[0];
    }
    if (index >= 15) {
      return ys[15];
    }
    int frac = FixedMath.divide((pos % 128) << 16, 8388608);
    return ys[index] + FixedMath.multiply(ys[index + 1] - ys[index], frac);
  }

  public final void render(Graphics graphics) {
    // The slice arrays are only valid after update() has run once.
    if (!this.ready) return;
    renderGround(graphics);
    renderPillars(graphics);
  }

  public final void renderGround(Graphics graphics) {
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    int groundY;
    int hillY;
    // groundY is the projected horizon. The sky is filled only where the hill tile leaves a gap
    // above it.
    if ((hillY = (groundY = toScreenY(tailY + 6553600, tailDepth)) - clipY - hillTile.getHeight()) > 0) {
      graphics.setColor(0x396AEF);
      graphics.fillRect(clipX, clipY, clipWidth, hillY);
    }
    int x;
    // These two loops bring x into (-width, 0]. For example, with width 64 and a scroll of 150:
    // 150 → 86 → 22 → −42, then tiles are drawn at −42, 22 and 86 until x reaches 130.
    for (x = this.scrollOffset >> 16; x > 0; x -= hillTile.getWidth());
    for (; x < -hillTile.getWidth(); x += hillTile.getWidth());
    for (; x < 130; x += hillTile.getWidth()) graphics.drawImage(hillTile, x, groundY, Graphics.LEFT | Graphics.BOTTOM);
    graphics.setColor(shadowColor);
    // Fill from the horizon down to the farthest slice, then tile the ground image from there.
    graphics.fillRect(clipX, groundY, clipWidth, screenYs[15] - groundY);
    for (int i = 0; i < 130; i += groundTile.getWidth()) graphics.drawImage(groundTile, i, screenYs[15], Graphics.LEFT | Graphics.TOP);
    // Far to near, so nearer road-side fills cover farther ones.
    for (int i = 14; i >= 0; i--) {
      int next = i + 1;
      int[] xsQuad = {leftXs[next], rightXs[next], rightXs[i], leftXs[i]};
      int[] ysQuad = {screenYs[next], screenYs[next], screenYs[i], screenYs[i]};
      int edge;
      // Shadow the area left of the narrower of the two left edges, over this segment's screen
      // rows.
      if ((edge = leftXs[next] < leftXs[i] ? leftXs[next] : leftXs[i]) > clipX) {
        graphics.setColor(shadowColor);
        graphics.fillRect(clipX, screenYs[next], edge - clipX, screenYs[i] - screenYs[next]);
      }
      int edgeRight;
      if ((edgeRight = rightXs[i + 1] > rightXs[i] ? rightXs[i + 1] : rightXs[i]) > 0) {
        graphics.setColor(shadowColor);
        graphics.fillRect(edgeRight, screenYs[next], clipWidth - (edgeRight - clipX), screenYs[i] - screenYs[next]);
      }
      // A centre line on odd segments gives a dashed line, and segment 0 gets a solid band.
      if (phases[i] % 2 != 0) {
        graphics.setColor(pillarColors[i]);
        graphics.drawLine(centerXs[next], screenYs[next], centerXs[i], screenYs[i]);
      }
      if (phases[i] == 0) {
        graphics.setColor(pillarColors[i]);
        graphics.fillRect(leftXs[i], screenYs[i], rightXs[i] - leftXs[i], screenYs[i] - screenYs[next]);
      }
    }
  }

  final void renderPillars(Graphics graphics) {
    // baseY and topY start at the horizon end. After each segment they take its near-edge values,
    // so the next, nearer segment joins on.
    int baseY = screenYs[15] - (slopeFactors[15] * 50 >> 16);
    int topY = screenYs[15] - (slopeFactors[15] * 260 >> 16);
    SortedSprite.paintAbove(graphics, depths[15]);
    // stage % 3 selects period 100, 90 or 80 and threshold 5, 4 or 3. For stage 0, segments 0–4,
    // 100–104 and so on are striped.
    int period = 100 - (BattleScreen.stage % 3) * 10;
    int threshold = 5 - BattleScreen.stage % 3;
    for (int i = 14; i >= 0; i--) {
      int next = i + 1;
      // The ten nearest slices on every fourth segment keep only the alpha and red bytes of the
      // edge colour.
      int color = (i < 10 && phases[i] % 4 == 0) ? (edgeColors[i] & 0xFFFF0000) : pillarColors[i];
      int lowY = screenYs[i] - (slopeFactors[i] * 50 >> 16);
      int[] ysA = {screenYs[i], lowY, baseY, screenYs[next]};
      // Pillar width, height and cap length are 20, 260 and 100 world units, converted to pixels
      // at this slice.
      int w = slopeFactors[i] * 20 >> 16;
      int h = slopeFactors[i] * 260 >> 16;
      int yTop = screenYs[i] - h;
      int capW = slopeFactors[i] * 100 >> 16;
      int[] ysB = {lowY, yTop + (w << 1), topY + (w << 1), baseY};
      // Every 20th segment gets a banner unless it is striped. Fill pillars appear on every fourth
      // segment and on striped ones, except banner segments.
      boolean striped = phases[i] % period < threshold;
      boolean capFlag = phases[i] % 20 == 0 && !striped;
      boolean fill = (phases[i] % 4 == 0 || striped) && !capFlag;
      // The left wall is drawn only if either of its edges is at or right of screen x 0.
      if (leftXs[i] >= 0 || leftXs[next] >= 0) {
        if (fill) {
          graphics.setColor(pillarColors[i]);
          graphics.fillRect(leftXs[i] - w, yTop, w, h);
          graphics.fillRect(leftXs[i], yTop, capW, w >> 2);
          graphics.setColor(0xFFFCFCB4);
          graphics.fillRect(leftXs[i] + (capW >> 1), yTop + (w >> 2), capW >> 1, w >> 2);
        } else if (capFlag) {
          graphics.setColor(pillarColors[i]);
          graphics.fillRect(leftXs[i] - w, yTop - (w << 2), w, h + (w << 2));
          graphics.setColor(edgeColors[i]);
          graphics.fillRect(leftXs[i], yTop - (w << 2), capW, w >> 2);
        }
        int[] xsA = {leftXs[i], leftXs[i], leftXs[next], leftXs[next]};
        graphics.setColor(color);
        // Two triangles fill the quad from this slice's road edge and lowered edge to the far
        // segment's values.
        graphics.fillTriangle(xsA[0], ysA[0], xsA[1], ysA[1], xsA[2], ysA[2]);
        graphics.fillTriangle(xsA[0], ysA[0], xsA[2], ysA[2], xsA[3], ysA[3]);
        if (striped) {
          graphics.setColor(fadedAccent);
          graphics.fillTriangle(xsA[0], ysB[0], xsA[1], ysB[1], xsA[2], ysB[2]);
          graphics.fillTriangle(xsA[0], ysB[0], xsA[2], ysB[2], xsA[3], ysB[3]);
        }
        graphics.setColor(edgeColors[i]);
        graphics.drawLine(leftXs[i], lowY, leftXs[next], baseY);
      }
      // Mirror of the left wall, drawn only if either edge is within the clip width.
      if (rightXs[i] <= clipWidth || rightXs[next] <= clipWidth) {
        if (fill) {
          graphics.setColor(pillarColors[i]);
          graphics.fillRect(rightXs[i], yTop, w, h);
          graphics.fillRect(rightXs[i] - capW, yTop, capW, w >> 2);
          graphics.setColor(0xFFFCFCB4);
          graphics.fillRect(rightXs[i] - capW, yTop + (w >> 2), capW >> 1, w >> 2);
        } else if (capFlag) {
          graphics.setColor(pillarColors[i]);
          graphics.fillRect(rightXs[i], yTop - (w << 2), w, h + (w << 2));
          graphics.setColor(edgeColors[i]);
          graphics.fillRect(rightXs[i] - capW, yTop - (w << 2), capW, w >> 2);
        }
        int[] xsA = {rightXs[i], rightXs[i], rightXs[next], rightXs[next]};
        graphics.setColor(color);
        graphics.fillTriangle(xsA[0], ysA[0], xsA[1], ysA[1], xsA[2], ysA[2]);
        graphics.fillTriangle(xsA[0], ysA[0], xsA[2], ysA[2], xsA[3], ysA[3]);
        if (striped) {
          graphics.setColor(fadedAccent);
          graphics.fillTriangle(xsA[0], ysB[0], xsA[1], ysB[1], xsA[2], ysB[2]);
          graphics.fillTriangle(xsA[0], ysB[0], xsA[2], ysB[2], xsA[3], ysB[3]);
        }
        graphics.setColor(edgeColors[i]);
        graphics.drawLine(rightXs[i], lowY, rightXs[next], baseY);
      }
      byte flags;
      if ((flags = trackFlags[phases[i]]) != 0) {
        int markX = centerXs[i];
        // Left and right lane items sit halfway between the centre and that edge. Centre items
        // stay on the centre line.
        if ((flags & 0x10) != 0)
          markX = (centerXs[i] + leftXs[i]) >> 1;
        else if ((flags & 0x20) != 0) markX = (centerXs[i] + rightXs[i]) >> 1;
        // Slices 0–4 use the near icon, 5–9 the middle one and 10–14 the far one.
        int index = i / 5;
        Image image = null;
        switch (flags & 0xf) {
          case 1:
            image = boostImages[index];
            break;
          case 2:
            image = fuelImages[index];
            break;
          case 3:
            image = coinImages[index];
            break;
          case 4:
            image = slowImages[index];
            break;
          case 5:
            image = shieldImages[index];
            break;
          case 6:
            image = healthImages[index];
            break;
          case 7:
            image = mineImages[index];
            break;
        }
        if (image != null) {
          graphics.setColor(0x202020);
          int width = image.getWidth();
          // A 2-pixel dark strip under the icon, with the icon raised 2 + index pixels above it.
          graphics.fillRect(markX - (width >> 1), screenYs[i], width, 2);
          graphics.drawImage(image, markX, screenYs[i] - 2 - index, Graphics.HCENTER | Graphics.BOTTOM);
        }
      }
      // The banner spans the road between the two pillars' caps and is tinted by ANDing the shade
      // with the stage accent.
      if (capFlag) {
        graphics.setColor(pillarColors[i] & accentColor);
        graphics.fillRect(leftXs[i] + capW, yTop - (w << 2), rightXs[i] - leftXs[i] - (capW << 1), w << 2);
        graphics.setColor(edgeColors[i]);
        graphics.drawRect(leftXs[i] + capW, yTop - (w << 2), rightXs[i] - leftXs[i] - (capW << 1), w << 2);
        if (i <= 2) {
          graphics.setFont(Assets.titleFont);
          // `+` binds tighter than `>>`, so the x is the midpoint of the two road edges. Only the
          // three nearest slices show the text; farther ones get two filled bars.
          graphics.drawString(label, leftXs[i] + rightXs[i] >> 1, yTop - (w << 1) - (Assets.fontHeight >> 1), Graphics.HCENTER | Graphics.TOP);
        } else {
          int ix = leftXs[i] + capW + w;
          int iy = yTop - (w << 1);
          int iw = rightXs[i] - leftXs[i] - (capW << 1) - (w << 1);
          int ih = w - (w >> 2);
          graphics.fillRect(ix, iy, iw >> 1, ih);
          graphics.fillRect(ix + (iw >> 1) + (iw >> 4), iy, (iw >> 1) - (iw >> 4), ih);
        }
      }
      // The nearer segment continues from this segment's edges.
      baseY = lowY;
      topY = yTop;
      // The midpoint depth of this segment, again by operator precedence, is given to SortedSprite
      // before the next nearer segment is drawn.
      SortedSprite.continuePaintAbove(graphics, depths[i] + depths[next] >> 1);
    }
    SortedSprite.continuePaint(graphics);
  }

  /**
   * The constructor reloads both tiles when hillTile is null.
   */
  final void releaseImages() {
    hillTile = null;
    groundTile = null;
  }

  /**
   * Checks if the actor is on the track at a power-up item
   * and, if so, applies the effect.
   */
  final void applyEffect(Actor actor) {
    // The position is wrapped to one lap of 1024 × 128 units, then divided into segments of 128.
    int slot = (int) (((actor.time + actor.trackOffset) % 8589934592L >> 16) / 128L);
    byte flags;
    if ((flags = trackFlags[slot]) == 0) {
      // An item one segment behind still counts, so a pickup is not missed when a frame steps past
      // its segment.
      if (slot > 0) flags = trackFlags[--slot];
      if (flags == 0) return;
    }
    int screenX = actor.trackX >> 16;
    // The actor must be in the flagged lane: left below −75 px of sideways offset, right above 75,
    // centre from −75 to 75 inclusive.
    if ((flags & 0x10) != 0 && screenX < -75 || (flags & 0x20) != 0 && screenX > 75 || (flags & 0x40) != 0 && -75 <= screenX && screenX <= 75) {
      trackFlags[slot] = 0;
      switch (flags & 0xf) {
        case 1:
          setPlayerImage(actor, boostImages[0]);
          // Moves the actor 512 units, which is four segments, ahead along the track.
          actor.time += 33554432L;
          break;
        case 2:
          setPlayerImage(actor, fuelImages[0]);
          actor.nitro += 3000;
          // Nitro is capped at the limit for the actor's skin.
          if (actor.nitro > BattleScreen.nitroLimits[actor.skinIndex]) actor.nitro = BattleScreen.nitroLimits[actor.skinIndex];
          actor.refillTimer = BattleScreen.timeLimit;
          break;
        case 3:
          setPlayerImage(actor, coinImages[0]);
          // nextInt() % 10 can be negative, so this adds 1 to 19 coins, and only for the player.
          if (actor == Actor.player) BattleScreen.coins += 10 + Actor.random.nextInt() % 10;
          break;
        case 4:
          setPlayerImage(actor, slowImages[0]);
          actor.armour = BattleScreen.armourLimits[actor.skinIndex];
          break;
        case 5:
          setPlayerImage(actor, shieldImages[0]);
          actor.nitro += 9000;
          if (actor.nitro > BattleScreen.nitroLimits[actor.skinIndex]) actor.nitro = BattleScreen.nitroLimits[actor.skinIndex];
          actor.refillTimer = BattleScreen.timeLimit;
          break;
        case 6:
          setPlayerImage(actor, healthImages[0]);
          actor.ammo += BattleScreen.ammoRefills[actor.weaponType];
          if (actor.ammo > BattleScreen.ammoLimits[actor.weaponType]) actor.ammo = BattleScreen.ammoLimits[actor.weaponType];
          actor.refillTimer = BattleScreen.timeLimit;
          break;
        case 7:
          setPlayerImage(actor, mineImages[0]);
          // Moves the actor four segments back and stops it.
          actor.time -= 33554432L;
          actor.speed = 0;
          break;
      }
      if (Actor.player == actor) SoundPlayer.play(2);
      // Put the picked-up item back on a free slot elsewhere on the track.
      int freeSlot = slot > 64 ? slot - 32 : trackFlags.length - 1 - slot;
      while (trackFlags[freeSlot] != 0) {
        if (++freeSlot >= trackFlags.length) freeSlot = 0;
      }
      trackFlags[freeSlot] = flags;
    }
  }

  /**
   * Only the player's pickups show an overlay image, flashed for 800.
   */
  final void setPlayerImage(Actor actor, Image image) {
    if (actor == Actor.player) {
      BattleScreen.overlayImage = image;
      BattleScreen.flashTimer = 800;
    }
  }
}
