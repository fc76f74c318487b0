/*
 * A melee weapon whose attack only counts while its owner is in state 4. beginSlash puts the owner
 * into that state. updateAttack then takes the owner's kind-3 boxes, trims them against kind-7
 * tile rectangles at the owner's height, and hits others with them. save and load keep state and
 * upgrade level as two byte fields in that order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Knife extends Weapon {
	
	public boolean active;
	
	public Knife(int tag) {
		super(tag);
	}
	
	public final void beginSlash() {
		// Skips setState when the owner is already in state 4.
		if(property != null && property.state4 != 4) {
			property.setState((byte) 4);
		}
	}

	/**
	 * Boxes are flat arrays of x, y, width and height, four shorts per rectangle. The loops stop
	 * once fewer than four values remain.
	 */
	public final void updateAttack() {
		if(property != null && property.isMyTurn() && property.state4 == 4) {
			short[] knifeBoxes = property.getBoxes(3);
			if(knifeBoxes != null) {
				short[] solidBoxes = GameCanvas.instance.worldScreen.actionMenu.tileMap.getRects(7);
				
				for(int i0 = 0; solidBoxes != null && i0 < solidBoxes.length - 3; i0+=4) {
					
					for(int i1 = 0; knifeBoxes != null && i1 < knifeBoxes.length - 3; i1+=4) {
					
						// At same Y level
						if(property.y	> solidBoxes[i0+1] && property.y < solidBoxes[i0+1]+solidBoxes[i0+3] &&
								// Intersects with solid
								ArrayUtil.rectsIntersect(solidBoxes[i0], solidBoxes[i0+1], solidBoxes[i0+2], solidBoxes[i0+3],
										knifeBoxes[i1], knifeBoxes[i1+1], knifeBoxes[i1+2], knifeBoxes[i1+3])) {
							// Owner left of the solid: the box is cut to end at the solid's left
							// edge. For knife x 10, w 30 and solid 20..30, the width drops by 20
							// to 10.
							if(property.x < solidBoxes[i0+0]) {
								// Clip right side
								if(knifeBoxes[i1] +knifeBoxes[i1+2] > solidBoxes[i0]+solidBoxes[i0+2]) {
									knifeBoxes[i1+2] -= knifeBoxes[i1] + knifeBoxes[i1+2] - solidBoxes[i0];
								}
							} else {
								// Clip left side
								if(knifeBoxes[i1] < solidBoxes[i0]) {
									// Otherwise the box is moved to start at the solid's right
									// edge. For knife x 10, w 30 and solid 20..30, x becomes 30
									// and w becomes 10.
									knifeBoxes[i1+2] -= solidBoxes[i0] + solidBoxes[i0+2] - knifeBoxes[i1];
									knifeBoxes[i1] += solidBoxes[i0] + solidBoxes[i0+2] - knifeBoxes[i1];
								}
							}

						}

					}
				}
				
				// Hits with the knife boxes whenever they exist, even if nothing was clipped.
				property.hitOthers(knifeBoxes, power, grade);
			}
		}
	}
	
	public final void setActive(boolean active) {
		this.active = active;
	}

	public final void save(DataOutputStream os) throws IOException {
		SaveData.writeByteField(os, state, "knife");		
		SaveData.writeByteField(os, upgradeLevel, "knife");		
	}

	/**
	 * Replays upgrade() once per saved level, on top of whatever level the constructor set.
	 */
	public final void load(DataInputStream is) throws IOException {
		state = SaveData.readByteField(is, "knife");
		short level = SaveData.readByteField(is, "knife");
		for(int i = 0; i < level; i++) {
			upgrade();
		}
	}
	

}
