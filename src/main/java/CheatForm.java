/*
 * Shows a text-entry form for cheat codes and applies the code that was typed when the OK command
 * fires. commandAction compares the entered string against the code fields in a fixed order. A
 * match either flips one of the public static toggles, changes SaveData, inventory or
 * GameController state, or unlocks the next locked entry of a save array. Either command then
 * returns the display to GameCanvas.instance. Two static helpers print or draw debug output only
 * while Config.debug is set.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class CheatForm extends Form implements CommandListener
{
    private String allEquipCode = "allequip";
    private String noLimitCode = "nolimit";
    private String allModeCode = "allmode";
    private String allUiCode = "allui";
    private String closeAiCode = "closeai";
    private String godCode = "god";
    private String killCode = "kill";
    private String freeCode = "free";
    private String removeEquipCode = "removeequip";
    private String teamCode = "team";
    private String fpsCode = "fps";
    private String remCode = "rem";
    private String godDriveCode = "goddrive";
    private String passStoryCode = "passstory";
    private String badgeCode = "badge";
    private String openDnCode = "opendn";
    /**
     * In MIDP, Command type 8 is ITEM and type 2 is BACK. Both commands reach commandAction, which
     * tells them apart by identity.
     */
    private Command okCommand = new Command("\u786e\u5b9a", 8, 1);
    private Command backCommand = new Command("\u8fd4\u56de", 2, 1);
    /**
     * Accepts up to 20 characters with constraint 0 (ANY). Codes are compared with equals, so
     * matching is exact and case-sensitive; for example, "God" matches nothing.
     */
    private TextField codeField = new TextField("\u79d8\u7c4d", "", 20, 0);

    /**
     * Each toggle starts false and a matching code inverts it, so entering the same code twice
     * restores the previous state.
     */
    public static boolean noLimit;
    public static boolean closeAi;
    public static boolean god;
    public static boolean kill;
    public static boolean free;
    public static boolean showFps;
    public static boolean godDrive;

    public CheatForm()
    {
        super("\u79d8\u7c4d");
        addCommand(okCommand);
        addCommand(backCommand);
        append(codeField);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == okCommand)
        {
            String input;
            // Codes are tested one after another and the first match wins. A string that matches
            // none of them changes nothing, but it still returns the display to the game canvas.
            if ((input = codeField.getString()).equals(allEquipCode))
            {
                // Adds every weapon listed in GameData.weaponIds that the team does not already
                // have, so nothing is added twice.
                for (int i = 0; i < GameData.weaponIds.length; i++)
                {
                    if (!Weapon.containsCode(SaveData.teamEquips, GameData.weaponIds[i]))
                    {
                        Weapon.addToInventory(Weapon.create(GameData.weaponIds[i]));
                    }
                }
            }
            else if (input.equals(noLimitCode))
            {
                noLimit = !noLimit;
            }
            else if (input.equals(allModeCode))
            {
                SaveData.openStory((byte)1);
                SaveData.openStory((byte)2);
            }
            else if (input.equals(allUiCode))
            {
                SaveData.setAllFlags(true);
            }
            else if (input.equals(closeAiCode))
            {
                closeAi = !closeAi;
            }
            else if (input.equals(godCode))
            {
                god = !god;
            }
            else if (input.equals(killCode))
            {
                kill = !kill;
            }
            else if (input.equals(freeCode))
            {
                free = !free;
            }
            else if (input.equals(fpsCode))
            {
                showFps = !showFps;
            }
            else if (input.equals(removeEquipCode))
            {
                SaveData.hero.clearTargets();
            }
            else if (input.equals(remCode))
            {
                // The rem code stacks: each entry adds another 100000 money and 1000 of item 21.
                // The rescue count and the skill flag are set outright instead.
                SaveData.money += 100000;
                ItemUsage.addItem(21, 1000);
                SaveData.alreadyRescueCount = 100;
                SaveData.openRemSkill = true;
            }
            else if (input.indexOf(teamCode) == 0)
            {
                // This is a prefix match. For "team12", indexOf returns 0, the substring after the
                // four letters is "12", and a BattleRole with id 12 and zero for its other three
                // arguments is passed to GameController.addMember.
                short id = ArrayUtil.parseShort(input.substring(teamCode.length(), input.length()));
                GameController.addMember(new BattleRole(id, 0, 0, 0));
            }
            else if (input.equals(godDriveCode))
            {
                godDrive = !godDrive;
            }
            else if (input.equals(passStoryCode))
            {
                // Each entry unlocks only the first false slot and saves the header once, so the
                // code must be repeated to unlock more. When every slot is already true, nothing
                // is changed or saved.
                for (int i = 0; i < SaveData.modelPass.length; i++)
                {
                    if (!SaveData.modelPass[i])
                    {
                        SaveData.modelPass[i] = true;
                        SaveData.saveHeader();
                        break;
                    }
                }
            }
            else if (input.equals(badgeCode))
            {
                // Follows the same first-locked-slot rule as passstory, applied to allBadge.
                for (int i = 0; i < SaveData.allBadge.length; i++)
                {
                    if (!SaveData.allBadge[i])
                    {
                        SaveData.allBadge[i] = true;
                        SaveData.saveHeader();
                        break;
                    }
                }
            }
            else if (input.equals(openDnCode))
            {
                // Follows the same first-locked-slot rule, applied to unlockedDifficulties.
                for (int i = 0; i < SaveData.unlockedDifficulties.length; i++)
                {
                    if (!SaveData.unlockedDifficulties[i])
                    {
                        SaveData.unlockedDifficulties[i] = true;
                        SaveData.saveHeader();
                        break;
                    }
                }
            }
            // Every OK press returns to the game canvas, whether or not a code matched. The return
            // skips the back-command test below.
            Main.display.setCurrent(GameCanvas.instance);
            return;
        }
        if (command == backCommand)
        {
            Main.display.setCurrent(GameCanvas.instance);
        }
    }

    /**
     * Prints only when Config.debug is true; otherwise the message is dropped.
     */
    public static void debugLog(String message)
    {
        if (Config.debug)
        {
            System.out.println(message);
        }
    }

    /**
     * Outlines the given rectangle through DrawUtil only while Config.debug is set. The fixed
     * color stays set on graphics afterwards.
     */
    public static void debugRect(Graphics graphics, int x, int y, int width, int height)
    {
        if (Config.debug)
        {
            graphics.setColor(16711680);
            DrawUtil.drawRectOutline(graphics, x, y, width, height);
        }
    }
}
