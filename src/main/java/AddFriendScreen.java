/**
 * Builds a form with a phone field, a nickname field and a search button stacked in one ItemList,
 * and adds that list as the screen's only component. Form events are routed by the list's selected
 * index. Update forwards input to the form, and going back requests state 5.
 */
public final class AddFriendScreen extends BaseScreen
{
  private ItemList form;
  public InputField phoneField;
  public InputField nickField;
  private ButtonItem searchButton;

  public AddFriendScreen()
  {
    this.screenMode = 2;
    this.title = "添加好友";
    this.form = new ItemList();

    this.form.setBounds(this.x, this.y, this.width, this.height);
    this.form.editable = false;
    this.form.spacing = 6;
    this.form.padding = 8;
    this.font = GameCanvas.font;
    // Each field is four fifths of the form's view width. For example, a view width of 200 gives
    // (200 << 2) / 5 = 160.
    int fieldWidth = (this.form.viewWidth << 2) / 5;

    this.phoneField = new InputField("手机号码:", this.font, fieldWidth);
    this.phoneField.setCaptionWidth(this.font.stringWidth("12332123432"));

    this.nickField = new InputField("昵称:", this.font, fieldWidth);
	
    this.nickField.setX(this.phoneField.x);
    this.nickField.setCaptionWidth(this.font.stringWidth("12332123432"));

    this.searchButton = new ButtonItem("搜索", this.font);

    this.form.addItem(this.phoneField);
    this.form.addItem(this.nickField);
    this.form.addItem(this.searchButton);
    this.form.selectItem(this.searchButton);
    this.form.select(0);
    addItem(this.form);
  }

  public final void onEvent(Object source, int eventType)
  {
    super.onEvent(source, eventType);
    if (source == this.form) {
      // Indexes 0 and 1 open the editor with a different byte code for each field. Index 2 shows
      // the loading indicator and starts a background thread that is given this screen.
      switch (this.form.selectedIndex)
      {
        case 0:
          GameData.getController().edit((byte)3);
          return;
        case 1:
          GameData.getController().edit((byte)6);
          return;
        case 2:
          GameData.showLoading();
          new ChatLoginThread(this).start();
          break;
        default:
          break;
      }
    }
  }

  public final void update() {
    super.update();
    this.form.update();
  }

  public final void goBack()
  {
    GameData.gameState.nextState = 5;
  }
  
}
