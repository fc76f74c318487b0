/*
 * Wraps a drawable target that is either a bottom-centred image (kind 0) or an animation (kind 1),
 * together with test rectangles stored four values at a time. For animations, paint can also
 * redraw the map's extra sprites reflected about the target's y, clipped to each test rectangle
 * they overlap. offsetRects supplies those rectangles in screen coordinates, and paintRects
 * outlines them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteTarget {
	public byte kind = 0; // 0: 面片贴图, 1: 动画
	private Image image; // 面片贴图
	public SpriteAnimation animation; // 源动画的实例
	private short[] rects; // 检测用矩形，每4个值为 x, y, w, h
	public short[] bounds; // 相对锚点的包围矩形 x, y, w, h

	public SpriteTarget(Image image, short[] rects) {
		this.image = image;
		this.rects = rects;
		if (this.image != null) {
			// Bounds are centred horizontally with the bottom at the anchor, matching anchor 33
			// (BOTTOM|HCENTER) in paint; a 32x48 image gives -16,-48,32,48.
			this.bounds = new short[]{(short)(-this.image.getWidth() / 2), (short)(-this.image.getHeight()),
					(short)this.image.getWidth(), (short)this.image.getHeight()};
		}
	}

	public SpriteTarget(SpriteAnimation animation, short[] rects) {
		this.kind = 1;
		this.animation = animation;
		if (this.animation != null) {
			this.bounds = this.animation.animData.getBaseBounds();
		}
		this.rects = rects;
	}

	public final void paint(Graphics g, int x, int y) {
		switch(this.kind) {
		case 0:
			if (this.image != null) {
				g.drawImage(this.image, x, y, 33);
			}
			break;
		case 1:
			if (this.animation != null) {
				// The shared animation is moved to the paint position on each call.
				this.animation.x = (short)x;
				this.animation.y = (short)y;
				this.animation.paint(g);
				short[] myRects;
				// Sprites are redrawn only when a map holds extra objects, mode is 0, the glass mirror
				// is on and this target has rectangles.
				if (TileMap.instance.extraObjects != null && Config.mode == 0 && Config.useGlassMirror
						&& (myRects = this.offsetRects(x, y, TileMap.tileSize)) != null) {
					Sprite[] sprites;
					// With more than one sprite, a copy of the array is sorted by y, so the map's
					// own order is not changed.
					if (TileMap.instance.extraObjects.length > 1) {
						sprites = new Sprite[TileMap.instance.extraObjects.length];

						for(int i = 0; i < TileMap.instance.extraObjects.length; ++i) {
							sprites[i] = TileMap.instance.extraObjects[i];
						}

						TileMap.shellSortByY(sprites, 1);
					} else {
						sprites = TileMap.instance.extraObjects;
					}

					for(int i = 0; i < sprites.length; ++i) {
						Sprite sprite;
						if ((sprite = sprites[i]).visible) {
							int spriteX = sprite.x;
							// Reflects the sprite about the target's y: with y = 100 and sprite.y
							// = 80, it is drawn at 120.
							int spriteY = y * 2 - sprite.y;
							int frame = TileMap.remap(sprite.animation.getFrame());
							short[] spriteBounds = sprite.animation.getBounds();
							// The bound length-3 skips a trailing incomplete group; for example, a
							// length of 10 tests only j = 0 and j = 4.
							for(int j = 0; j < myRects.length - 3; j += 4) {
								if (ArrayUtil.rectsIntersect(myRects[j], myRects[j + 1], myRects[j + 2],
										myRects[j + 3],
										spriteX + spriteBounds[0], spriteY + spriteBounds[1],
										spriteBounds[2], spriteBounds[3])) {
									// 在重叠的检测矩形内重绘该精灵
									int clipX = g.getClipX();
									int clipY = g.getClipY();
									int clipWidth = g.getClipWidth();
									int clipHeight = g.getClipHeight();
									g.setClip(myRects[j], myRects[j + 1], myRects[j + 2], myRects[j + 3]);
									if (Config.useAlphaMirror) {
										if (sprite.animation.animData.frameImages == null) {
											sprite.animation.animData.load(80, 2);
										}

										sprite.animation.animData.drawMode = 2;
									}

									int step;
									// The step is clamped to the remapped frame's last step,
									// because that frame can be shorter than the one currently
									// playing.
									if ((step = sprite.animation.getStep())
											> sprite.animation.getLengthOf(frame) - 1) {
										step = sprite.animation.getLengthOf(frame) - 1;
									}

									sprite.animation.animData.paint(g, frame, step, spriteX, spriteY, false);
									// The draw mode is set back to 0 after every redraw, so the
									// translucent mode does not leak into normal painting.
									sprite.animation.animData.drawMode = 0;
									g.setClip(clipX, clipY, clipWidth, clipHeight);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Outlines each test rectangle offset by x,y. An animation target without rectangles falls
	 * back to the animation's debug drawing.
	 */
	public final void paintRects(Graphics g, int x, int y) {
		g.setColor(16711680);
		int i;
		switch(this.kind) {
		case 0:
			for(i = 0; this.rects != null; i += 4) {
				if (i >= this.rects.length) {
					return;
				}

				g.drawRect(x + this.rects[i], y + this.rects[i + 1], this.rects[i + 2],
						this.rects[i + 3]);
			}

			break;
		case 1:
			if (this.rects != null) {
				i = 0;

				while(this.rects != null) {
					if (i >= this.rects.length) {
						return;
					}

					g.drawRect(x + this.rects[i], y + this.rects[i + 1], this.rects[i + 2],
							this.rects[i + 3]);
					i += 4;
				}

				return;
			}

			if (this.animation != null) {
				this.animation.x = (short)x;
				this.animation.y = (short)y;
				this.animation.drawDebug(g);
			}
		}

	}

	/**
	 * Returns copies of the test rectangles shifted by x,y, with widths and heights unchanged,
	 * when rectangles exist and mode is 0 or 1. Otherwise it asks the animation for boxes at x,y,
	 * and unknown kinds return null.
	 */
	public final short[] offsetRects(int x, int y, int mode) {
		short[] result = null;
		int i;
		switch(this.kind) {
		case 0:
			if (this.image != null && this.rects != null) {
				result = new short[this.rects.length];
				// The result is a copy, so the stored rectangles stay relative to the anchor.
				System.arraycopy(this.rects, 0, result, 0, this.rects.length);

				for(i = 0; i < result.length; i += 4) {
					result[i] = (short)(result[i] + x);
					result[i + 1] = (short)(result[i + 1] + y);
				}
			}
			break;
		case 1:
			break;
		default:
			return result;
		}

		if (this.rects != null && (mode == 1 || mode == 0)) {
			result = new short[this.rects.length];
			System.arraycopy(this.rects, 0, result, 0, this.rects.length);

			for(i = 0; i < result.length; i += 4) {
				result[i] = (short)(result[i] + x);
				result[i + 1] = (short)(result[i + 1] + y);
			}
			return result;
		}

		if (this.animation != null) {
			result = this.animation.animData.getBoxes(0, 0, x, y, mode, false);
		}

		return result;
	}
}
