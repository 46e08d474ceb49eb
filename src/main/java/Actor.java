/*
 * Simulates one car in a race: its speed, steering, sideways position, nitro, ammo and armour, and
 * draws it from shared sprite strips. For opponents, update picks key masks and passes them to
 * applyPhysics. applyPhysics moves the car along the track (the inherited time) and sideways
 * (trackX), and bounceOffWalls keeps it on the road. Firing locks a target through setTarget, and
 * the shot lands a fixed delay later through crash on that target. paint picks a depth frame and
 * steer cell, and drawCar then leaves drawX/drawY at the car's screen centre, where other cars'
 * shots aim; collideWith resolves contact between two cars.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Actor extends SortedSprite
{
	int ammo = 0;
	int armour = 0;
	int weaponType = 0;
	int trackOffset = 0;
	/**
	 * While false, a centred nearest-frame car cycles its steer cell through gearSequence on each
	 * paint.
	 */
	public static boolean running = false;
	static Random random = new Random();
	/**
	 * Opponents compare their position with this car; update returns early for it, so its movement
	 * is not driven here.
	 */
	public static Actor player;
	/**
	 * Image caches shared by all actors, indexed by skin and filled on first use by the
	 * constructor, so each strip is loaded once.
	 */
	public static Image carFrames[][] =
	{
		null, null, null, null,
	};
	public static Image shadowFrames[] =
	{
		null, null, null, null,
	};
	public static Image wheelImages[] =
	{
		null, null, null, null,
	};
	public static Image effectImage = null;
	public static Image sparkImage = null;
	public static Image pursuitImages[] =
	{
		null, null, null, null, null,
	};
	/**
	 * Cell widths of the spark strip; a cell starts at the sum of the widths before it.
	 */
	public static final int sparkWidths[] =
	{
		7, 12, 19, 16,
	};
	int sparkStep = 4;
	int sparkTimer = 0;
	/**
	 * Offset and length pairs for Assets.loadImage, eight per skin: entry 8 * skin + 2 * i is
	 * depth frame i.
	 */
	private static final int frameOffsets[] =
	{
		0, 2474, 2474, 788, 3262, 309, 3571, 196, 3767, 1075, 4842, 706, 5548, 300, 5848, 192, 6040, 1331, 7371, 765, 8136, 320, 8456, 192, 8648, 1388, 10036, 822, 10858, 307, 11165, 188
	};
	private static final int shadowBounds[] =
	{
		12218, 233, 12451, 220, 12671, 206, 12877, 241
	};
	private static final int indicatorOffsets[] =
	{
		0, 12, 21, 30, 42
	};
	private static final int indicatorYOffsets[] =
	{
		5, 5, 4, 0, 0, 5
	};
	/**
	 * Cell boundaries per skin and depth frame; cell s spans b[s] to b[s + 1]. Frame 0 has five
	 * cells, frame 1 has three, frames 2 and 3 one each, matching the steerState values each frame
	 * can get.
	 */
	private static final int clipOffsets[][][] =
	{
		{
		{
			0, 41, 74, 115, 148, 181
		},
		{
			0, 29, 52, 81
		},
		{
			0, 16
		},
		{
			0, 11
		}
		},
		{
		{
			0, 32, 66, 98, 132, 166
		},
		{
			0, 23, 47, 70
		},
		{
			0, 17
		},
		{
			0, 12
		}
		},
		{
		{
			0, 41, 78, 119, 156, 193
		},
		{
			0, 29, 55, 84
		},
		{
			0, 19
		},
		{
			0, 13
		}
		},
		{
		{
			0, 41, 78, 119, 156, 193
		},
		{
			0, 29, 55, 84
		},
		{
			0, 19
		},
		{
			0, 13
		}
		}
	};
	private static final byte shadowBaseY[] =
	{
		0, 0, 0, 0
	};
	private static final int wheelClipOffsets[][] =
	{
		{
		0, 21, 42, 63
		},
		{
		0, 30, 61, 92
		},
		{
		0, 21, 42, 63
		},
		{
		0, 21, 42, 63
		}
	};
	private static final int wheelBounds[][] =
	{
		{
		0, 10, 17, 27
		},
		{
		0, 7, 11, 18
		},
		{
		0, 3
		},
		{
		0, 2,
		},
	};
	private static final byte wheelDx[][][] =
	{
		{
		{
			-15, -10, -3
		},
		{
			-11, -6, -2
		},
		{
			-4
		},
		{
			-3
		}
		},
		{
		{
			-10, -4, -2
		},
		{
			-6, -2, -1
		},
		{
			-1
		},
		{
			0
		}
		},
		{
		{
			-17, -8, -3
		},
		{
			-13, -6, -3
		},
		{
			-4
		},
		{
			-2
		}
		},
		{
		{
			-21, -14, -10
		},
		{
			-14, -10, -8
		},
		{
			-6
		},
		{
			-4
		}
		}
	};
	private static final byte wheelDy[][][] =
	{
		{
		{
			-7, -6, -7
		},
		{
			-5, -4, -5
		},
		{
			-4
		},
		{
			-3
		}
		},
		{
		{
			-5, -5, -5
		},
		{
			-3, -3, -3
		},
		{
			-2
		},
		{
			-1
		}
		},
		{
		{
			-9, -8, -9
		},
		{
			-7, -6, -7
		},
		{
			-5
		},
		{
			-4
		}
		},
		{
		{
			-6, -7, -8
		},
		{
			-5, -5, -6
		},
		{
			-3
		},
		{
			-2
		}
		}
	};
	private static final byte wheelDx2[][][] =
	{
		{
		{
			-5, 3, 7
		},
		{
			-4, 3, 1
		},
		{
			2
		},
		{
			1
		}
		},
		{
		{
			-10, -4, -2
		},
		{
			-6, -2, -1
		},
		{
			-1
		},
		{
			0
		}
		},
		{
		{
			-6, 0, 6
		},
		{
			-5, 2, 3
		},
		{
			1
		},
		{
			1
		}
		},
		{
		{
			-1, 8, 11
		},
		{
			0, 5, 7
		},
		{
			3
		},
		{
			2
		}
		}
	};
	private static final byte wheelDy2[][][] =
	{
		{
		{
			-7, -6, -7
		},
		{
			-5, -4, -5
		},
		{
			-4
		},
		{
			-3
		}
		},
		{
		{
			-5, -5, -5
		},
		{
			-3, -3, -3
		},
		{
			-2
		},
		{
			-1
		}
		},
		{
		{
			-9, -8, -9
		},
		{
			-7, -6, -7
		},
		{
			-5
		},
		{
			-4
		}
		},
		{
		{
			-8, -7, -6
		},
		{
			-6, -5, -5
		},
		{
			-3
		},
		{
			-2
		}
		}
	};
	/**
	 * Steer cells shown in turn by the idle cycle in updateSteerState; values 3 and 4 exist only
	 * in frame 0 strips.
	 */
	static final int gearSequence[] =
	{
		1, 1, 3, 1, 4, 1
	};
	/**
	 * This skin's row of clipOffsets, picked in the constructor.
	 */
	int frameClip[][];
	/**
	 * Depth frame chosen by the last paint; drawPursuit also uses it to find this car's centre.
	 */
	int animFrame;
	int gearIndex;
	static final int wheelLiftFront[] =
	{
		0, 0, 0, -2, 2
	};
	static final int wheelLiftRear[] =
	{
		0, 0, 0, -2, 1
	};
	private int indicatorIndex = 0;
	private int indicatorTimer = 0;
	boolean sparking = false;
	int refillTimer;
	/**
	 * Per-skin speeds: the car drifts back to cruiseSpeed when not boosting or braking, and
	 * boosting accelerates it up to topSpeed.
	 */
	private static final int cruiseSpeeds[] =
	{
		FixedMath.divide(42598400, 65536000), FixedMath.divide(42598400, 65536000), FixedMath.divide(45875200, 65536000), FixedMath.divide(49152000, 65536000), FixedMath.divide(52428800, 65536000), FixedMath.divide(55705600, 65536000)
	};
	private static final int topSpeeds[] =
	{
		FixedMath.divide(68812800, 65536000), FixedMath.divide(68812800, 65536000), FixedMath.divide(72089600, 65536000), FixedMath.divide(75366400, 65536000), FixedMath.divide(78643200, 65536000), FixedMath.divide(81920000, 65536000)
	};
	private int cruiseSpeed;
	private int topSpeed;
	private static final int accel = FixedMath.divide(65536, 655360000);
	private static final int boostAccel = FixedMath.divide(65536, 131072000);
	private static final int steerRate = FixedMath.divide(65536, 65536000);
	private static final int maxSteer = FixedMath.divide(262144, 655360);
	private static final int minSteer = -FixedMath.divide(262144, 655360);
	public int carWidth;
	public int carLength;
	public int halfWidth;
	int skinIndex;
	/**
	 * Static, so the last constructed actor's renderer serves every car.
	 */
	private static TerrainRenderer viewport;
	/**
	 * Scratch values while drawing; after drawCar they hold the car's screen centre, the aim point
	 * for shots at this car.
	 */
	int drawX;
	int drawY;
	/**
	 * Index of the steer cell drawn: 0 to 2 from spin, or 3 and 4 from the idle cycle.
	 */
	private int steerState = 0;
	int spin;
	int slip;
	int speed;
	public boolean boosting;
	public int nitro;
	private Image frames[];
	private Image wheelShadow;
	private Image wheelImage;
	static final int pursuitSizes[] =
	{
		3, 5, 7, 10, 10
	};
	static final int pursuitOffsets[] =
	{
		0, 6, 15, 29
	};
	/**
	 * Car being shot at; lockTimer blocks new shots and clears the target when it ends, and
	 * targetTimer is the flight time until the hit.
	 */
	private Actor target = null;
	private int targetTimer = 0;
	public int lockTimer = 0;
	/**
	 * Depth limits between the four depth frames in paint.
	 */
	final long zoneEnd1;
	final long zoneEnd2;
	final long zoneEnd3;

	Actor(TerrainRenderer terrainrenderer, int skin, int type)
	{
		zoneEnd1 = 768 << 16;
		zoneEnd2 = 1152 << 16;
		zoneEnd3 = 1536 << 16;
		// Countdown before an empty opponent gets more nitro and ammo.
		refillTimer = BattleScreen.timeLimit;
		skinIndex = skin;
		viewport = terrainrenderer;
		weaponType = type;
		// On level 0 cars start without ammo; otherwise they take the saved count for their
		// weapon.
		ammo = BattleScreen.unlockedLevel == 0 ? 0 : BattleScreen.savedAmmo[weaponType];
		if (carFrames[skin] == null)
		{
			carFrames[skin] = new Image[4];
			for (int i = 0; i < carFrames[skin].length; i++)
				carFrames[skin][i] = Assets.loadImage(frameOffsets[8 * skin + i * 2],frameOffsets[8 * skin + i * 2 + 1], 2);

		}
		if (shadowFrames[skin] == null)
			shadowFrames[skin] = Assets.loadImage(shadowBounds[skin * 2],  shadowBounds[skin * 2 + 1], 2);

		wheelShadow = shadowFrames[skin];
		if (effectImage == null)
			effectImage = Assets.loadImage(13118, 194, 2);

		if (sparkImage == null)
			sparkImage = Assets.loadImage(13312, 430, 2);

		if (wheelImages[0] == null)
		{
			wheelImages[0] = Assets.loadImage(11353, 308, 2);
			wheelImages[1] = Assets.loadImage(11661, 219, 2);
			wheelImages[2] = Assets.loadImage(11880, 147, 2);
			wheelImages[3] = Assets.loadImage(12027, 191, 2);
		}
		if (pursuitImages[0] == null)
		{
			pursuitImages[0] = Assets.loadImage(8723, 123, 1);
			pursuitImages[1] = Assets.loadImage(8846, 138, 1);
			pursuitImages[2] = Assets.loadImage(8984, 143, 1);
			pursuitImages[3] = Assets.loadImage(9127, 300, 1);
			// Weapon types 3 and 4 share one strip.
			pursuitImages[4] = pursuitImages[3];
		}
		// Skins 2 to 4 get a smaller collision size. halfWidth places the walls in bounceOffWalls.
		if (skin == 2 || skin == 3 || skin == 4)
		{
			carWidth = 5242880;
			carLength = 3932160;
		}
		else
		{
			carWidth = 7864320;
			carLength = 5242880;
		}
		halfWidth = carWidth / 2;
		frames = carFrames[skin];
		frameClip = clipOffsets[skin];
		cruiseSpeed = cruiseSpeeds[skin];
		topSpeed = topSpeeds[skin];
		// Start position equals 8589934592, the period used to wrap along-track distances.
		super.time = 8589934592L;
		this.trackX = 0;
		speed = 0;
		spin = 0;
		boosting = false;
		nitro = 0;
		drawY = 50;
		drawX = 50;
	}

	/**
	 * Draws the car sprite clipped to one steer cell and to the terrain clip rectangle, plus
	 * overlays. frameIndex is clamped to the last frame, so any value past the end draws the
	 * farthest sprite.
	 */
	final void drawCar(Graphics g, int x, int y, int frameIndex)
	{
		// targetTimer runs to zero or just below, so the shot is drawn until the hit call.
		if (target != null && targetTimer >= 0)
			drawPursuit(g, x, y);

		if (frameIndex >= frames.length)
			frameIndex = frames.length - 1;

		// Only the nearest frame gets a shadow; its strip has three cells, so idle cells 3 and 4
		// fall back to the centre cell.
		if (frameIndex == 0 && wheelShadow != null)
		{
			int a[] = wheelClipOffsets[skinIndex];
			int height = shadowBaseY[skinIndex] + wheelShadow.getHeight();
			int state = steerState <= 2 ? steerState : 1;
			int width = a[state + 1] - a[state];
			int height1 = wheelShadow.getHeight();
			drawX = x - width / 2;
			drawY = y - height;
			g.setClip(drawX, drawY, width, height1);
			g.clipRect(TerrainRenderer.clipX, TerrainRenderer.clipY, TerrainRenderer.clipWidth, TerrainRenderer.clipHeight);
			g.drawImage(wheelShadow, drawX - a[state], drawY, Graphics.LEFT | Graphics.TOP);
		}
		Image image = frames[frameIndex];
		int b[] = frameClip[frameIndex];
		int width1 = b[steerState + 1] - b[steerState];
		int height2 = image.getHeight();
		drawX = x - width1 / 2;
		drawY = y - height2;
		g.setClip(drawX, drawY, width1, height2);
		g.clipRect(TerrainRenderer.clipX, TerrainRenderer.clipY, TerrainRenderer.clipWidth, TerrainRenderer.clipHeight);
		// Shifting by b[steerState] brings the chosen cell of the strip into the clip; skin 0,
		// state 1 gives width 74 - 41 = 33.
		g.drawImage(image, drawX - b[steerState], drawY, Graphics.LEFT | Graphics.TOP);
		// Wall-hit indicator: index 0 or 1 is drawn left of the car and 2 or 3 right of it. Each
		// paint toggles within the pair (0 and 1, or 2 and 3), so it flickers until indicatorTimer
		// runs out.
		if (frameIndex == 0 && indicatorTimer > 0 && indicatorIndex >= 0)
		{
			int width4 = indicatorOffsets[indicatorIndex + 1] - indicatorOffsets[indicatorIndex];
			int height3 = effectImage.getHeight();
			int i1 = indicatorIndex < 2 ? drawX - width4 : drawX + width1;
			int j1 = drawY + height2 - indicatorYOffsets[skinIndex];
			g.setClip(i1, j1, width4, height3);
			g.clipRect(TerrainRenderer.clipX, TerrainRenderer.clipY, TerrainRenderer.clipWidth, TerrainRenderer.clipHeight);
			g.drawImage(effectImage, i1 - indicatorOffsets[indicatorIndex], j1, Graphics.LEFT | Graphics.TOP);
			if ((indicatorIndex & 1) != 0)
				indicatorIndex--;
			else
				indicatorIndex++;
		}
		// sparkStep 4 means the spark animation has ended; crash resets it to 0.
		if (sparking && sparkStep >= 0 && sparkStep < 4)
		{
			// random.nextInt() % 8 can be negative, so the spark jitters by up to 7 pixels either
			// way.
			int sparkX = (drawX + (width1 >> 1)) - (sparkWidths[sparkStep] >> 1) + random.nextInt() % 8;
			int sparkY = (drawY + (height2 >> 1)) - 9 + random.nextInt() % 4;
			// Start of the current cell, e.g. step 2 starts at 7 + 12 = 19.
			int j2 = 0;
			for (int k2 = 0; k2 < sparkStep; k2++)
				j2 += sparkWidths[k2];

			g.setClip(sparkX, sparkY, sparkWidths[sparkStep], 19);
			g.drawImage(sparkImage, sparkX - j2, sparkY, Graphics.LEFT | Graphics.TOP);
		}
		// While boosting, a wheel-image overlay from the strip for this depth frame is drawn at
		// per-skin offsets from the car's bottom centre.
		if (boosting && frameIndex >= 0 && frameIndex < wheelImages.length)
		{
			wheelImage = wheelImages[frameIndex];
			int k3 = steerState <= 2 ? steerState : 1;
			// Frame 3 strips have one cell.
			if (frameIndex > 2)
				k3 = 0;
			int d[] = wheelBounds[frameIndex];
			int width5 = d[k3 + 1] - d[k3];
			int height4 = wheelImage.getHeight();
			// Skin 1 draws one overlay; the others draw two, using wheelDx/wheelDy for the first
			// and wheelDx2/wheelDy2 for the second.
			if (skinIndex != 1)
			{
				for (int i4 = 0; i4 < 2; i4++)
				{
					int k4 = drawY + height2 + (i4 == 0 ? wheelDy[skinIndex][frameIndex][k3] : wheelDy2[skinIndex][frameIndex][k3]);
					int i5 = drawX + (width1 >> 1) + (i4 == 0 ? wheelDx[skinIndex][frameIndex][k3] : wheelDx2[skinIndex][frameIndex][k3]);
					// In the nearest frame, idle cells 3 and 4 shift the overlay vertically by
					// wheelLiftFront.
					if (frameIndex == 0)
						k4 += wheelLiftFront[steerState];

					g.setClip(i5, k4, width5, height4);
					g.clipRect(TerrainRenderer.clipX, TerrainRenderer.clipY, TerrainRenderer.clipWidth, TerrainRenderer.clipHeight);
					g.drawImage(wheelImage, i5 - d[k3], k4, Graphics.LEFT | Graphics.TOP);
				}

			}
			else
			{
				int j4 = drawY + height2 + wheelDy[skinIndex][frameIndex][k3];
				int l4 = drawX + (width1 >> 1) + wheelDx[skinIndex][frameIndex][k3];
				if (k3 != 1)
					j4--;
				if (frameIndex == 0)
					j4 += wheelLiftRear[steerState];
				g.setClip(l4, j4, width5, height4);
				g.clipRect(TerrainRenderer.clipX, TerrainRenderer.clipY, TerrainRenderer.clipWidth, TerrainRenderer.clipHeight);
				g.drawImage(wheelImage, l4 - d[k3], j4, Graphics.LEFT | Graphics.TOP);
			}
		}
		// Restores the terrain clip so later sprites are not cut to this car's last cell.
		g.setClip(TerrainRenderer.clipX, TerrainRenderer.clipY, TerrainRenderer.clipWidth, TerrainRenderer.clipHeight);
		drawX = x;
		// Leaves the centre of the drawn car for other actors' drawPursuit.
		drawY = y - frames[frameIndex].getHeight() / 2;
	}

	/**
	 * Advances the spark and indicator timers for every car, then, for opponents only, chooses key
	 * masks for applyPhysics. The first matching rule wins and returns.
	 */
	public final void update(int delayTime)
	{
		// One spark cell per 150 time units, so a hit shows four cells over about 600.
		if (sparkStep < 4)
		{
			sparkTimer += delayTime;
			if (sparkTimer > 150)
			{
				sparkTimer -= 150;
				sparkStep++;
			}
		}
		else
		{
			sparking = false;
		}
		if (indicatorTimer > 0)
			indicatorTimer -= delayTime;

		if (this == player)
			return;
		if (nitro <= 0)
		{
			// Nitro refills by 3000 only after the tank is empty and timeLimit has run out,
			// raising ammo up to ammoLimits[weaponType].
			refillTimer -= delayTime;
			if (refillTimer <= 0)
			{
				nitro += 3000;
				if (ammo < BattleScreen.ammoLimits[weaponType])
					ammo++;
				refillTimer = BattleScreen.timeLimit;
			}
		}
		// Boost (0x201) when the player is more than 134217728 ahead, and cancel the boost
		// (0x8002) when this car is that far ahead.
		if (!boosting && nitro > 0 && player.time > super.time + 134217728L)
		{
			applyPhysics(delayTime, 513, 0, 0);
			return;
		}
		if (boosting && player.time + 134217728L < super.time)
		{
			applyPhysics(delayTime, 32770, 0, 0);
			return;
		}
		// Steer back toward the centre when off to one side: 0x2008 raises spin and moves trackX
		// up, 0x804 does the reverse.
		if (trackX < -9830400)
		{
			applyPhysics(delayTime, 8200, 0, 0);
			return;
		}
		if (trackX > 9830400)
		{
			applyPhysics(delayTime, 2052, 0, 0);
			return;
		}
		// An opponent just behind the player spends one shot to lock onto it.
		if (lockTimer <= 0 && ammo > 0 && !sparking && super.time < player.time && super.time + 134217728L > player.time)
		{
			ammo--;
			setTarget(player);
		}
		applyPhysics(delayTime, 0, 0, 0);
	}

	/**
	 * Sets off the spark animation whether or not armour absorbed the hit.
	 */
	final void crash(int weaponType)
	{
		// Armour absorbs the damage of weapon type `weaponType`. Otherwise the car loses
		// (weaponType + 1)/8 of its speed, for example 3/8 for weapon type 2.
		if (armour >= BattleScreen.damageLevels[weaponType])
		{
			armour -= BattleScreen.damageLevels[weaponType];
			speed -= speed >> 3;
		}
		else
		{
			speed -= (speed >> 3) * (weaponType + 1);
			armour = 0;
		}
		sparking = true;
		sparkStep = 0;
	}

	/**
	 * lockTimer (2000) outlasts targetTimer (1200), and applyPhysics lowers both by the same
	 * amount, so the target is still set when the shot lands.
	 */
	public final void setTarget(Actor actor)
	{
		target = actor;
		lockTimer = 2000;
		targetTimer = 1200;
	}

	/**
	 * Draws the shot moving in a straight line from this car's centre to the target's last drawn
	 * centre over 1200 time units of flight.
	 */
	final void drawPursuit(Graphics g, int startX, int startY)
	{
		if (target == null)
			return;
		int minX = startX;
		int minY = startY - frames[animFrame].getHeight() / 2;
		int endX = target.drawX;
		int endY = target.drawY;
		// Elapsed flight time, e.g. targetTimer 500 gives 700: phase 1, drawn 700/1200 of the way.
		int timer = 1200 - targetTimer;
		int phase = 2;
		if (timer > 400)
		{
			if (timer > 800)
				phase = 0;
			else
				phase = 1;
		}
		int curX = minX + ((endX - minX) * timer) / 1200;
		int curY = minY + ((endY - minY) * timer) / 1200;
		Image image = pursuitImages[weaponType];
		int width = pursuitSizes[weaponType];
		int height = pursuitSizes[weaponType];
		// Types below 3 use square cells stacked by phase; types 3 and up use rows from
		// pursuitOffsets, e.g. phase 1 covers rows 6 to 15.
		int startOffset = phase * height;
		int frameOffset = 0;
		if (weaponType >= 3)
		{
			height = pursuitOffsets[phase + 1] - pursuitOffsets[phase];
			startOffset = pursuitOffsets[phase];
			frameOffset = pursuitSizes[weaponType];
			// On strips for weaponType 3 and up, a mostly horizontal shot picks column 0 (moving
			// right) or 2 × size (moving left); otherwise it picks column size.
			if (Math.abs(endX - minX) > Math.abs(endY - minY))
			{
				if (endX > minX)
					frameOffset = 0;
				else
					frameOffset += frameOffset;
			}
		}
		g.setClip(curX, curY, width, height);
		g.clipRect(TerrainRenderer.clipX, TerrainRenderer.clipY, TerrainRenderer.clipWidth, TerrainRenderer.clipHeight);
		g.drawImage(image, curX - frameOffset, curY - startOffset, Graphics.LEFT | Graphics.TOP);
		g.setClip(TerrainRenderer.clipX, TerrainRenderer.clipY, TerrainRenderer.clipWidth, TerrainRenderer.clipHeight);
	}

	/**
	 * Runs one step of length `time`: timers and firing, then speed from the key masks, movement
	 * along the track, and steering and sideways drift. Steering and drift apply only while speed
	 * is above zero.
	 */
	public final void applyPhysics(int time, int keys1, int keys2, int keys3)
	{
		if (lockTimer > 0)
			lockTimer -= time;
		else
			target = null;
		// When the flight time ends, the target takes the hit.
		if (targetTimer > 0)
		{
			targetTimer -= time;
			if (targetTimer <= 0)
				target.crash(weaponType);
		}
		// Firing spends a round even when no car is in range.
		if (lockTimer <= 0 && (keys2 & 0x1080) != 0 && ammo > 0)
		{
			ammo--;
			int nearest = -1;
			// The search window grows with weaponType: type 0 gives 2048 units. Targets within 128
			// units are ignored.
			int window = (16 + 2 * weaponType) * 128;
			for (int i = 0; i < BattleScreen.cars.length; i++)
			{
				if (this == BattleScreen.cars[i])
					continue;
				// Along-track distance, ahead or behind, wrapped by the track period, in whole
				// units.
				int distance = Math.abs((int) ((BattleScreen.cars[i].time - super.time) % 8589934592L)) >> 16;
				if (distance > 128 && distance < window)
				{
					// Shrinking the window to each match leaves the closest car past 128 units.
					nearest = i;
					window = distance;
				}
			}

			if (nearest >= 0)
				setTarget(BattleScreen.cars[nearest]);
		}
		boolean braking = false;
		// If both masks are set in one call, the boost set here is cancelled just below.
		if ((keys1 & 0x201) != 0 && nitro > 0)
			boosting = true;
		if ((keys1 & 0x8002) != 0)
		{
			if (boosting)
			{
				boosting = false;
			}
			else
			{
				braking = true;
			}
		}
		if (boosting)
		{
			// Nitro drains at half the step length, so 3000 nitro lasts 6000 time units of boost.
			nitro -= time >> 1;
			if (nitro < 0)
			{
				nitro = 0;
				boosting = false;
			}
			if (speed < topSpeed)
			{
				speed += boostAccel * time;
				if (speed > topSpeed)
					speed = topSpeed;
			}
		}
		else
		if (braking)
		{
			speed -= accel * time;
			if (speed < 0)
				speed = 0;
		}
		else
		if (speed > cruiseSpeed)
		{
			// Above cruise speed the car slows at half the normal rate, down to cruiseSpeed.
			speed -= (accel * time) >> 1;
			if (speed < cruiseSpeed)
				speed = cruiseSpeed;
		}
		else if (speed < cruiseSpeed)
		{
			speed += accel * time;
			if (speed > cruiseSpeed)
				speed = cruiseSpeed;
		}
		if(speed < 0) {
			speed = 0;
		}

		// Moves the car along the track by speed times step length.
		super.time += speed * time;
		if (speed > 0)
		{
			if ((keys1 & 0x804) != 0)
			{
				spin -= steerRate * time;
				if (spin < minSteer)
					spin = minSteer;
			}
			else
			if ((keys1 & 0x2008) != 0)
			{
				spin += steerRate * time;
				if (spin > maxSteer)
					spin = maxSteer;
			}
			else if (spin > 0)
			{
				// With no steer key, spin returns toward zero at half the steer rate without
				// passing it.
				spin -= (steerRate * time) >> 1;
				if (spin < 0)
					spin = 0;
			}
			else if (spin < 0)
			{
				spin += (steerRate * time) >> 1;
				if (spin > 0)
					spin = 0;
			}
			slip = spin != 0 ? FixedMath.multiply(speed, spin) : 0;
			int slope = viewport.slopeAt(super.time);
			// Sideways drift is spin times speed minus four times speed times the track slope
			// here.
			slip -= 4 * FixedMath.multiply(speed, slope);
			trackX += slip * time;
			bounceOffWalls();
		}
	}

	/**
	 * Reflects a car that crossed a wall back onto the road, flips its drift, and starts the wall
	 * indicator for that side. Nothing happens while the car is between the walls.
	 */
	final void bounceOffWalls()
	{
		// Walls are inset by half the car width plus a margin.
		int minX = -19660800 + halfWidth + 655360;
		int maxX = 19660800 - halfWidth - 655360;
		if (trackX <= minX)
		{
			// Mirror the overshoot: for skin 0, minX is -15073280, so trackX -15100000 becomes
			// -15046560.
			trackX = minX - (trackX - minX);
			slip = -slip;
			// Spin toward the wall is reversed and halved; spin away from it is kept.
			if (spin < 0)
				spin = -spin / 2;
			if (speed > cruiseSpeed / 4)
				speed -= speed >> 4;
			// An indicator already on this side (0 or 1) keeps its place in the flicker.
			if (indicatorIndex < 0 || indicatorIndex >= 2)
				indicatorIndex = 0;
		}
		else if (trackX >= maxX)
		{
			trackX = maxX - (trackX - maxX);
			slip = -slip;
			if (spin > 0)
				spin = -spin / 2;
			if (speed > cruiseSpeed / 4)
				speed -= speed >> 4;
			if (indicatorIndex < 2)
				indicatorIndex = 2;
		}
		else
		{
			return;
		}
		indicatorTimer = 500;
		// A car stopped by the wall gets a tenth of cruise speed.
		if (speed <= 0)
			speed = cruiseSpeed / 10;
	}

	/**
	 * Picks steerState from spin: beyond half of the limit either way gives cell 2 or 0, otherwise
	 * the centre cell 1. The two farthest frames have one cell and always use 0.
	 */
	private void updateSteerState()
	{
		if (animFrame >= frames.length - 2)
		{
			steerState = 0;
			return;
		}
		if (spin < minSteer / 2)
			steerState = 2;
		else if (spin > maxSteer / 2)
			steerState = 0;
		else
			steerState = 1;
		if (!running && animFrame == 0 && steerState == 1)
		{
			// On a centred frame 0 with running off, each paint advances steerState through
			// gearSequence.
			if (++gearIndex >= gearSequence.length)
				gearIndex = 0;
			steerState = gearSequence[gearIndex];
		}
	}

	/**
	 * Draws only cars at depth above 0 and up to 0x10000000; others are skipped.
	 */
	protected final void paint(Graphics g)
	{
		int drawDepth = 0;
		int frame = 0;
		if ((drawDepth = depth) > 0 && drawDepth <= 0x10000000L)
		{
			if (drawDepth <= zoneEnd1)
				frame = 0;
			else if (drawDepth <= zoneEnd2)
				frame = 1;
			else if (drawDepth <= zoneEnd3)
				frame = 2;
			else
				frame = 3;
			animFrame = frame;
			updateSteerState();
			// Depth is capped for projection only; the frame was already picked from the uncapped
			// value.
			if (drawDepth > 0x8000000L)
				drawDepth = 0x8000000;
			int xPos;
			int yPos;
			// Opponents are shifted by the track's horizontal and vertical offsets at their depth;
			// the player is projected without them.
			if (this != player) {
				xPos = TerrainRenderer.toScreenX(trackX + viewport.xAt(drawDepth >> 16), drawDepth);
				yPos = TerrainRenderer.toScreenY(6553600 + viewport.yAt(drawDepth >> 16), drawDepth);
			}
			else {
				xPos = TerrainRenderer.toScreenX(trackX, drawDepth);
				yPos = TerrainRenderer.toScreenY(6553600, drawDepth);
			}
			drawCar(g, xPos, yPos, frame);
		}
	}

	public final void advance(int trackXOffset, int timeOffset)
	{
		trackX += trackXOffset;
		super.time += timeOffset;
	}

	/**
	 * Returns true and changes both cars when they overlap. Both cars are moved back to the moment
	 * of contact, velocities are exchanged, and both then move forward by the rest of delayTime.
	 */
	final boolean collideWith(Actor actor, int delayTime)
	{
		// Contact radius: a quarter of width plus length per car, e.g. two skin 0 cars give
		// 3276800 + 3276800 = 6553600.
		int dimTotal = (carWidth + carLength >> 2) + (actor.carWidth + actor.carLength >> 2);
		int distX = Math.abs(trackX - actor.trackX);
		int distT = Math.abs((int) ((super.time - actor.time) % 8589934592L));
		if (distX <= dimTotal && distT <= dimTotal)
		{
			int distSq = FixedMath.multiply(dimTotal, dimTotal);
			// Circle test after the box test: no contact if the squared distance is above the
			// squared radius.
			int sepSq = FixedMath.multiply(distX, distX) + FixedMath.multiply(distT, distT) - distSq;
			if (sepSq > 0)
				return false;
			// Velocity of the other car relative to this one.
			int velX = -(slip - actor.slip);
			int velT = -(speed - actor.speed);
			int aSq = FixedMath.multiply(velX, velX);
			int bSq = FixedMath.multiply(velT, velT);
			int denom = bSq + aSq;
			// Equal velocities give no time of impact, so the contact is ignored.
			if (denom == 0)
			{
				System.out.println(" ERROR PLACE CAR");
				return false;
			}
			int posXSq = FixedMath.multiply(distX, distX) >> 16;
			int postTSq = FixedMath.multiply(distT, distT) >> 16;
			int dimTotalSq = FixedMath.multiply(dimTotal, dimTotal) >> 16;
			int xVel = FixedMath.multiply(distX, velX);
			int tVel = FixedMath.multiply(distT, velT);
			// time of impact: root of the quadratic in the relative motion of both cars
			int rB = (-xVel -tVel -FixedMath.sqrt(bSq * dimTotalSq + aSq * dimTotalSq - bSq * posXSq - aSq * postTSq + ((FixedMath.multiply(xVel, tVel) << 1))));
			int tCollision = 0;
			// Rewind time, clamped to 0 when negative and cut to a third of delayTime when it
			// exceeds it.
			tCollision = -(FixedMath.divide(rB, denom) >> 16);
			if (tCollision < 0)
			{
				System.out.println(" REPLASE tCollision < 0 :" + tCollision);
				tCollision = 0;
			}
			else if (tCollision > delayTime)
			{
				System.out.println(" REPLASE tCollision > time : " + delayTime + " < " + tCollision);
				tCollision = delayTime / 3;
			}

			trackX -= this.slip * tCollision;
			super.time -= this.speed * tCollision;
			actor.trackX -= actor.slip * tCollision;
			actor.time -= actor.speed * tCollision;
			int newDistX = Math.abs(trackX - actor.trackX);
			int nesDistT = Math.abs((int) ((super.time - actor.time) % 8589934592L));
			// Side by side within one unit: swap forward speeds; in line within one unit: swap
			// drift.
			if (newDistX >> 16 == 0)
			{
				int t = actor.speed;
				actor.speed = speed;
				speed = t;
				System.out.println("A");
			}
			else if (nesDistT >> 16 == 0)
			{
				int t1 = actor.slip;
				actor.slip = slip;
				slip = t1;
				System.out.println("B");
			}
			else
			{
				// Otherwise both unit components of the contact direction weight the relative
				// velocity, and the result moves in equal and opposite parts between the cars.
				int m1 = FixedMath.divide(nesDistT, dimTotal);
				int m2 = FixedMath.divide(newDistX, dimTotal);
				int m1sq = FixedMath.multiply(m1, m1);
				int m2sq = FixedMath.multiply(m2, m2);
				int m1m2 = FixedMath.multiply(m1, m2);
				int wCol = FixedMath.multiply(velX, m2sq) + FixedMath.multiply(velT, m1m2);
				int zCol = FixedMath.multiply(velT, m1sq) + FixedMath.multiply(velX, m1m2);
				slip += wCol;
				speed += zCol;
				actor.slip -= wCol;
				actor.speed -= zCol;
			}
			// The car with the smaller time also loses half its speed.
			if (super.time < actor.time)
				speed -= speed >> 1;
			else
				actor.speed -= actor.speed >> 1;
			int addTime = delayTime - tCollision;
			if (addTime > 0)
			{
				trackX += slip * addTime;
				super.time += speed * addTime;
				actor.trackX += actor.slip * addTime;
				actor.time += actor.speed * addTime;
			}
			bounceOffWalls();
			actor.bounceOffWalls();
			// Exchanged velocities can exceed a car's own top speed, so both are capped at the
			// highest top speed of any skin.
			int topTopSpeed = topSpeeds[topSpeeds.length - 1];
			if (this.speed > topTopSpeed)
				this.speed = topTopSpeed;
			if (actor.speed > topTopSpeed)
				actor.speed = topTopSpeed;
			return true;
		}
		return false;
	}
}
