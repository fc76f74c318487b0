/*
 * Shows a single-field text-entry form for a TextInput, titled with the owner's hint and
 * pre-filled with its current value. Whichever screen was current when the form was built is
 * remembered and restored when either command is chosen. Only the OK command writes the entered
 * text back through setText.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class NameInputForm extends Form implements CommandListener
{

	private Displayable returnScreen;

    private TextField inputField;

    private Command okCommand;

    private Command backCommand;

    private TextInput owner;

    public NameInputForm(TextInput owner)
    {
        super(TextInput.getHint(owner));

        this.owner = owner;
        // Captured before this form is shown, so that both commands can return to it.
        this.returnScreen = Display.getDisplay(owner.canvas.getMidlet()).getCurrent();
        // In MIDP, command type 2 is BACK and type 8 is OK.
        this.backCommand = new Command("返回", 2, 1);
        this.okCommand = new Command("确定", 8, 1);
        // The field holds at most 20 characters, and constraint 0 allows any text.
        this.inputField = new TextField("", "", 20, 0);
        this.inputField.setString(TextInput.getValue(owner));
        this.append(this.inputField);
        this.addCommand(this.backCommand);
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == this.okCommand)
        {
            this.owner.setText(this.inputField.getString());
        }
        // Runs for both commands, so Back discards the edit and restores the saved screen.
        Display.getDisplay(this.owner.canvas.getMidlet()).setCurrent(this.returnScreen);
    }

}
