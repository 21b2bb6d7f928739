import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Edits an input field of the current community screen in a MIDP TextBox and writes the text back:
 * edit(3) AddFriendScreen's phone, edit(6) its nickname, edit(9) the message being written (RequestListScreen);
 * on FriendSearchScreen the field selected (3 the phone, 9 the message).
 */
final class Controller implements CommandListener
{
  private InputField field;
  private TextBox box;

  void edit(byte code)
  {
    BaseScreen screen = GameCanvas.communityScreen;
    // FriendSearchScreen is checked first, whatever the code. Its selected item must be an
    // InputField, or the cast throws.
    this.field = screen instanceof FriendSearchScreen ? (InputField)((FriendSearchScreen)screen).form.selectedItem()
      : code == 3 ? ((AddFriendScreen)screen).phoneField
      : code == 6 ? ((AddFriendScreen)screen).nickField : ((RequestListScreen)screen).textField;
    // The limit is 60 characters for a message (code 9) and 16 otherwise. Only code 3 gets the
    // phone-number constraint.
    this.box = new TextBox(this.field.caption, this.field.label, code == 9 ? 60 : 16,
      code == 3 ? TextField.PHONENUMBER : TextField.ANY);
    this.box.addCommand(new Command("确定", Command.OK, 1));
    this.box.addCommand(new Command("取消", Command.BACK, 1));
    this.box.setCommandListener(this);
    Display.getDisplay(GameMIDlet.instance).setCurrent(this.box);
  }

  public void commandAction(Command command, Displayable displayable)
  {
    // Cancel leaves the label as it was. Both commands return the display to the game canvas.
    if (command.getCommandType() == Command.OK)
      this.field.label = this.box.getString();
    Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.canvas);
  }
}
