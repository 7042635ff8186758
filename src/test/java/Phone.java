/*
 * Drives the emulator from the tests: start launches the example MIDlet headless with a fresh file
 * record store, and the static block copies everything printed or shown as a message into printed.
 * Screens are read as text and worked by pressing commands, picking list rows and filling text
 * fields. waitFor, waitForPrinted and settle poll every 50 ms for up to 200 rounds, about ten
 * seconds, and fail the test when time runs out. record and setRecord read and write PARECORD
 * directly, while client, field, member and call reach into the MIDlet by reflection.
 */
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import static org.junit.Assert.fail;

// Starts the example MIDlet in MicroEmulator headless, with the stand-ins of the README's start command, and works its screens
public class Phone
{
  /**
   * Holds everything printed since the last start; waitForPrinted scans it line by line, and tests
   * count markers in it.
   */
  static final StringBuffer printed = new StringBuffer();

  static
  {
    // Each byte still reaches the real console and is appended to printed as one char; the stream
    // flushes automatically.
    final PrintStream console = System.out;
    System.setOut(new PrintStream(new OutputStream()
    {
      public void write(int b)
      {
        console.write(b);
        printed.append((char) b);
      }
    }, true));
    Message.addListener(new MessageListener()
    {
      public void showMessage(int level, String title, String text, Throwable throwable)
      {
        printed.append(text).append("\n");
      }
    });
  }

  static void start(String jad, String... options) throws Exception
  {
    // Dropping earlier appenders keeps a restarted phone from logging each message once for every
    // start.
    Logger.removeAllAppenders();
    Logger.addAppender(new LoggerAppender()
    {
      public void append(LoggingEvent event)
      {
        printed.append(event.getMessage()).append("\n");
      }
    });
    // Clearing here makes the counts in waitForPrinted start from this phone.
    printed.setLength(0);
    delete(Config.getConfigPath());
    System.setProperty("billing.number", "5551234");
    // The options go first and the seven fixed arguments after them, ending with the MIDlet class,
    // so two options make nine arguments.
    String[] args = new String[options.length + 7];
    System.arraycopy(options, 0, args, 0, options.length);
    System.arraycopy(new String[] { "--rms", "file", "--impl", "standin.Handset", "--propertiesjad", jad, "SmsBillingExample" }, 0, args, options.length, 7);
    Headless.main(args);
    // Returns only once the example's own form is showing.
    waitFor("Example game");
  }

  // Empties the window's file record store, which the surefire config keeps under target/phone, not the user's home
  static void delete(File file)
  {
    File[] files = file.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
      delete(files[i]);
    file.delete();
  }

  static Displayable screen()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  // The title, ticker and texts of the screen shown, one a line
  static String text()
  {
    Displayable screen = screen();
    StringBuffer text = new StringBuffer(screen.getTitle() + "\n");
    if (screen.getTicker() != null)
      text.append(screen.getTicker().getString()).append("\n");
    // List rows and Form string and text-field items add a line each; other item kinds are
    // skipped, and a null title still adds the line null.
    for (int i = 0; (screen instanceof List) && (i < ((List) screen).size()); i++)
      text.append(((List) screen).getString(i)).append("\n");
    for (int i = 0; (screen instanceof Form) && (i < ((Form) screen).size()); i++)
    {
      Object item = ((Form) screen).get(i);
      if (item instanceof StringItem)
        text.append(((StringItem) item).getText()).append("\n");
      else if (item instanceof TextField)
        text.append(((TextField) item).getString()).append("\n");
    }
    return text.toString();
  }

  static String waitFor(String expected) throws Exception
  {
    for (int i = 0; i < 200; i++)
    {
      // Returns the text read again after the match.
      if (screen() != null && text().indexOf(expected) >= 0)
        return text();
      Thread.sleep(50);
    }
    fail("The screen never showed \"" + expected + "\"; it shows:\n" + text());
    return null;
  }

  // Presses the soft key with this label on the screen shown
  static void press(String label) throws Exception
  {
    Displayable screen = screen();
    // Displayable's commands are not public, so they are read by reflection; commandAction on the
    // display access runs the MIDlet's listener as a key press would, and the first command with
    // the label wins.
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    Vector commands = (Vector) getCommands.invoke(screen);
    for (int i = 0; i < commands.size(); i++)
    {
      Command command = (Command) commands.elementAt(i);
      if (command.getLabel().equals(label))
      {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, screen);
        return;
      }
    }
    fail("No " + label + " on:\n" + text());
  }

  static void choose(int row) throws Exception
  {
    ((List) screen()).setSelectedIndex(row, true);
    // Selecting the row does nothing by itself; the row is acted on only when the OK command is
    // sent.
    press("OK");
  }

  static void type(String value)
  {
    Form form = (Form) screen();
    // Every text field on the form gets the same value.
    for (int i = 0; i < form.size(); i++)
      if (form.get(i) instanceof TextField)
        ((TextField) form.get(i)).setString(value);
  }

  // The text after this prefix on the nth line printed with it, once it is printed
  static String waitForPrinted(String prefix, int nth) throws Exception
  {
    for (int i = 0; i < 200; i++)
    {
      // Rescans all of printed on each round, so nth counts from 1 over this phone's whole output:
      // nth 2 returns the second matching line.
      int seen = 0;
      for (String line : printed.toString().split("\n"))
        if (line.startsWith(prefix) && (++seen == nth))
          return line.substring(prefix.length());
      Thread.sleep(50);
    }
    fail("Never printed: " + prefix);
    return null;
  }

  static String record(int id) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("PARECORD", false);
    byte[] data = store.getRecord(id);
    // A record with no data reads as an empty string.
    String value = (data == null) ? "" : new String(data);
    store.closeRecordStore();
    return value;
  }

  // Waits while the library's purchase, retry or reply thread runs: they write PARECORD, whose file store takes one thread at a time
  static void settle() throws Exception
  {
    for (int i = 0; i < 200; i++)
    {
      boolean running = false;
      // Class names are matched whole, so only these two classes count, and only while a live
      // thread is in run or notifyIncomingMessage.
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
        for (StackTraceElement frame : stack)
          running |= frame.getClassName().matches("SmsBillingClient|RetryTask") && frame.getMethodName().matches("run|notifyIncomingMessage");
      if (!running)
        return;
      Thread.sleep(50);
    }
    fail("The library's threads never ended");
  }

  static void setRecord(int id, String value) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("PARECORD", false);
    store.setRecord(id, value.getBytes(), 0, value.length());
    store.closeRecordStore();
  }

  // The example's SmsBillingClient, and its members by reflection: it lives in the MIDlet's class loader
  static Object client() throws Exception
  {
    // Reads the MIDlet's client field, as set in startApp.
    return member(MIDletBridge.getMIDletAccess().midlet, "client");
  }

  static Field field(Object target, String name) throws Exception
  {
    // getDeclaredField looks only at the object's own class, not at its superclasses.
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  static Object member(Object target, String name) throws Exception
  {
    return field(target, name).get(target);
  }

  static Object call(Object target, String name, Object... args) throws Exception
  {
    // A Class target calls a static method. The first declared method with that name and argument
    // count is invoked, so overloads that differ only in types are not told apart; varargs wrap a
    // single byte array as one argument.
    Class type = target instanceof Class ? (Class) target : target.getClass();
    for (Method method : type.getDeclaredMethods())
      if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
      {
        method.setAccessible(true);
        return method.invoke(target, args);
      }
    throw new NoSuchMethodException(name);
  }
}
