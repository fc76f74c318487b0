/*
 * Builds battle-scene actors from a role id's entries in the BattleScene tables, keeps them in a
 * static registry, and updates, hit-tests and points at them through static helpers. loadRoles
 * reads a per-script text resource, takes the first group of each listed role whose phase and
 * pre-event conditions hold, and constructs and registers an actor at that group's position.
 * initRegistry must run before register, updateAll or selectByPosition, because all of them use
 * the roles Vector. selectByPosition stores the first live role under a rectangle in the action
 * menu, and drawPointer draws the pointer animation over that role once loadPointerAnimation has
 * run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleRole extends Actor {
  public boolean autoPlaying;
  private boolean alive;
  private static Vector roles;
  private static SpriteAnimation pointerAnimation;
  
  /**
   * The id must be present in BattleScene.roleIds, since idx indexes the parallel tables directly;
   * loadRoles only calls this after checking that the index is not negative.
   */
  public BattleRole(int roleId, int x, int y, int direction) {
    BattleRole role = this;
    int idx = GameData.indexOfShort(BattleScene.roleIds, roleId);
    // timer takes the table entry at the role's own index, so it holds the role id; the debug
    // label in paint shows it.
    role.timer = BattleScene.roleIds[idx];
    // Only kind 1 is alive; selectByPosition and drawPointer skip roles that are not alive.
    alive = BattleScene.roleKinds[idx] == 1;
    SpriteAnimation anim = new SpriteAnimation();
    // A positive level looks up its rank icon index and loads the role animation with that index's
    // menu and sub-menu groups; other levels load the plain animation.
    if(BattleScene.roleLevels[idx] > 0) {
      short icon = GameData.indexOfByte(GameData.rankIconData, BattleScene.roleLevels[idx]);
      anim.load((new StringBuffer("/role/")).append(BattleScene.roleTitles[idx]).toString(), 
          "pics", GameData.menuGroups[icon], GameData.subMenuGroups[icon], 0);
    } else {
      anim = DrawUtil.loadAnimationIfMissing((SpriteAnimation)null, 
                (new StringBuffer("/role/")).append(BattleScene.roleTitles[idx]).toString(), 0, true);
    }
    // Passes the direction through getFrameOf and then getActionOf; getActionOf depends on the
    // state4 set from getFrameOf.
    load(Actor.ALLY_SIDE, anim, 6, x, y, getFrameOf(direction), getActionOf(direction));
    // New roles animate by default; loadRoles overrides this with the role's autoPlay value.
    autoPlaying = true;
  }
  
  public final void paint(Graphics g) {
    draw(g);
    BattleRole role = this;
    // In debug mode, draws a white label with the role id, centred on the role's x and resting on
    // its foot line.
    if(Config.debug) {
      g.setColor(16777215);
      g.drawString(
        (new StringBuffer("\u7f16\u53f7\uff1a")).append(role.timer).toString(), 
        role.x, role.getFootY(), 
        Graphics.HCENTER | Graphics.BOTTOM);
    }
  }
  
  /**
   * Each action owns four consecutive frames and state picks one of them: action 1 with state 2
   * gives frame 6. The step resets only when the frame actually changes, so repeated calls do not
   * restart the animation.
   */
  private void updateFrame(int action) {
    if(animation != null) {
      int targetFrame = (action << 2) + state;
      if(animation.getFrame() != targetFrame) {
        animation.setFrame(targetFrame);
        animation.setStep(0);
      }
    }
  }
  
  public final void setState(byte state) {
    state4 = state;
    // For states 0 and 1, the trailing updateFrame call asks for the frame just set, so it changes
    // nothing; other states below 12 reach updateFrame only through that call.
    if(state4 == 0) {
      updateFrame(0);
    } else if(state4 == 1) {
      updateFrame(1);
    } else if(state4 == 12) {
      // State 12 uses the frame that getFrameOf stored.
      animation.setFrame(power);
      animation.setStep(0);
    }
    // Runs after the branches above for every state but 12, whose fixed frame stays.
    if(state4 != 12) {
      updateFrame(state4);
    }
  }
  
  // values of 8 and above select a fixed animation frame
  public final byte getFrameOf(int direction) {
    // Integer division groups the directions: 0–3 give 0 and 4–7 give 1. Any other value, for
    // example 9, is stored in power and returns 12.
    byte kind = (byte)(direction / 4);
    int result;
    if(kind == 1) {
      result = 1;
    } else if(kind == 0) {
      result = 0;
    } else {
      power = (short)direction;
      result = 12;
    }
    return (byte)result;
  }
  
  /**
   * When state4 is 12, the current state is returned unchanged. Otherwise the direction's position
   * within its group of four is returned, so 6 gives 2.
   */
  public final byte getActionOf(int direction) {
    int dir = state;
    if(state4 != 12) {
      dir = direction % 4;
    }
    return (byte)dir;
  }
  
  /**
   * Reports no hit against any other sprite.
   */
  public final int checkHit(Sprite other, short[] moveRects) {
    return 0;
  }
  
  public final boolean canAttack() {
    return true;
  }
  
  public final boolean canBeBlocked() {
    return true;
  }
  
  /**
   * Ignores every hit, so these roles never take damage or knockback.
   */
  public final void onHit(int damage, int fromX, int fromY, int knockback, int effectId, short[] hitRect) {}
  
  public final boolean isAlive() {
    return alive;
  }
  
  /**
   * Only auto-playing roles advance, each with update followed by pushByAngle(0, 0); the others
   * stay frozen.
   */
  public static void updateAll() {
    for(int i = 0; i < roles.size(); i++) {
      BattleRole role;
      if((role = (BattleRole)roles.elementAt(i)).autoPlaying) {
        role.update();
        role.pushByAngle(0, 0);
      }
    }
  }
  
  /**
   * Checks roles in registration order and keeps the first live one whose collision area overlaps
   * pos. When none matches, null is stored, which clears the selection.
   */
  public static void selectByPosition(short[] pos) {
    BattleRole target = null;
    for(int i = 0; i < roles.size(); i++) {
      BattleRole role;
      if((role = (BattleRole)roles.elementAt(i)).alive && 
          ArrayUtil.rectsOverlap(role.getCollisionArea(), pos)) {
        target = role;
        break;
      }
    }
    GameCanvas.instance.worldScreen.actionMenu.selectedRole = target;
  }
  
  public static void loadPointerAnimation() {
    pointerAnimation = DrawUtil.loadAnimationIfMissing((SpriteAnimation)null, 
                          "/battle/pro_button_3.av", 1, true);
  }
  
  public static void drawPointer(Graphics g, int cameraX, int cameraY) {
    // No pointer is drawn while the map view is active.
    if(GameCanvas.instance.worldScreen.mapView.active) {
      return;
    }
    BattleRole target;
    if(GameCanvas.instance.worldScreen.actionMenu.selectedRole != null && 
        (target = GameCanvas.instance.worldScreen.actionMenu.selectedRole).alive) {
      // Shifts the origin by the negative camera offset so the pointer is placed in world
      // coordinates, then restores the origin afterwards.
      g.translate(-cameraX, -cameraY);
      pointerAnimation.setPosition(GameCanvas.instance.worldScreen.actionMenu.selectedRole.x, 
        GameCanvas.instance.worldScreen.actionMenu.selectedRole.getFootY());
      pointerAnimation.paint(g);
      // Advancing only on even frame counts plays the pointer at half the frame rate, and wrap
      // restarts it after its last step.
      if(GameCanvas.instance.frameCounter % 2 == 0) {
        pointerAnimation.advance(true);
      }
      g.translate(cameraX, cameraY);
    }
  }
  
  /**
   * The role is added to both the world and the registry; unregister removes it from both.
   */
  public static void register(BattleRole actor) {
    GameController.world.addObject(actor);
    roles.addElement(actor);
  }
  
  public static void unregister(BattleRole actor) {
    GameController.world.removeObject(actor);
    roles.removeElement(actor);
  }
  
  public static void initRegistry() {
    roles = new Vector();
  }
  
  public static void loadRoles(short scriptId) {
    String section;
    // Script id 5 reads "/bin/s5r.txt". A missing resource loads no roles.
    if((section = ArrayUtil.readText((new StringBuffer("/bin/s")).append(scriptId).append("r.txt").toString())) == null) {
      return;
    }
    
    short[] roleIds = ArrayUtil.getShortArray(section, "roles");
    for(int g = 0; roleIds != null && g < roleIds.length; g++) {
      String block;
      // Each role's data lies between "role<id>:" and "role<id>End", and its groups are numbered
      // from 1 in the same way.
      if((block = ArrayUtil.extractSection(section, (new StringBuffer("role")).append(roleIds[g]).append(":").toString(), 
                    (new StringBuffer("role")).append(roleIds[g]).append("End").toString())) == null) {
        continue;
      }
      
      short roleIndex = roleIds[g];
      boolean canActivate = false;
      short[] location = null;
      byte autoPlay = 0;
      
      byte count = ArrayUtil.getByte(block, "amount");
      for(int a = 0; a < count; a++) {
        String group;
        if((group = ArrayUtil.extractSection(block, (new StringBuffer("group")).append(a + 1).append(":").toString(), 
                      (new StringBuffer("group")).append(a + 1).append("End").toString())) == null) {
          continue;
        }
        
        short[] phases = ArrayUtil.getShortArray(group, "phase");
        short[] preEvents = ArrayUtil.getShortArray(group, "preEvent");
        
        boolean meets = true;
        // A phase or preEvent list that is exactly {0} means there is no condition; a list that is
        // absent also passes.
        if(phases != null && phases.length == 1 && phases[0] == 0) {
          phases = null;
        }
        if(phases != null && !ArrayUtil.contains(phases, SaveData.phase)) {
          meets = false;
        }
        if(preEvents != null && preEvents.length == 1 && preEvents[0] == 0) {
          preEvents = null;
        }
        if(meets && preEvents != null && !ScriptRunner.preEventsDone(preEvents)) {
          meets = false;
        }
        // The first matching group wins. Its pos gives x, y and direction in that order, while
        // autoPlay is read from the role block rather than from the group.
        if(meets) {
          canActivate = true;
          location = ArrayUtil.getShortArray(group, "pos");
          autoPlay = ArrayUtil.getByte(block, "autoPlay");
          break;
        }
      }
      
      // Roles listed in SaveData.deleteRoleIds are never created, even when one of their groups
      // matches.
      if(canActivate && !ArrayUtil.contains(SaveData.deleteRoleIds, roleIndex)) {
        int entityId;
        if((entityId = GameData.indexOfShort(BattleScene.roleIds, roleIndex)) >= 0) {
          BattleRole actor;
          (actor = new BattleRole(roleIndex, location[0], location[1], location[2])).autoPlaying = autoPlay == 1;
          register(actor);
        }
      }
    }
  }
}
