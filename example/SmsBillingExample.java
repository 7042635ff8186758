/*
 * Builds one billing client on first start, then shows on the game's own form whether initialize
 * succeeded and whether the game is activated. The Buy and Menu soft keys hand over to the
 * client's product list and main menu, and any other command on the form ends the MIDlet. The
 * client is built before initialize is called, from the JAD's SmsBilling-Mode read as an integer
 * when the attribute is present.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.bouncycastle.crypto.engines.AESEngine;

// The game's part: its own screen, with the library over it. The JAD attribute SmsBilling-Mode picks the mode.
public class SmsBillingExample extends MIDlet implements CommandListener
{
  private SmsBillingClient client;
  private Form screen;
  private Command buyCommand = new Command("Buy", Command.SCREEN, 1);
  private Command menuCommand = new Command("Menu", Command.SCREEN, 2);
  private Command exitCommand = new Command("Exit", Command.EXIT, 3);

  protected void startApp()
  {
    // startApp runs again after a pause, so an existing client keeps its state and screen instead
    // of being rebuilt.
    if (client != null)
      return;
    String mode = getAppProperty("SmsBilling-Mode");
    // A missing attribute takes the no-argument constructor; a value that is not an integer after
    // trimming throws NumberFormatException here.
    if (mode == null)
      client = new SmsBillingClient();
    else
      client = new SmsBillingClient(Integer.parseInt(mode.trim()));
    screen = new Form("Example game");
    boolean ready = client.initialize(this, screen, new AESEngine());
    screen.append(ready ? "Billing ready\n" : "Billing not configured\n");
    screen.append(client.isActivated() ? "Activated" : "Not activated");
    screen.addCommand(buyCommand);
    screen.addCommand(menuCommand);
    screen.addCommand(exitCommand);
    screen.setCommandListener(this);
    Display.getDisplay(this).setCurrent(screen);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public void commandAction(Command command, Displayable displayable)
  {
    if (command == buyCommand)
      client.showProductList();
    else if (command == menuCommand)
      client.showMainMenu();
    else
      notifyDestroyed();
  }
}
