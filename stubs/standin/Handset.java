// Stand-in for the handset's push registry, which lists nothing in MicroEmulator. Registered with
// "--impl standin.Handset": it lists the MIDlet's MIDlet-Push-n connections (from the JAD given with
// --propertiesjad). Where the system property billing.number is set, it also starts the billing centre
// stand-in at that number. It also wakes MicroEmulator's timers, which can miss a task scheduled just after
// the timer is made (see run()).
package standin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletTimer;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public class Handset implements ImplementationInitialization, PushRegistryDelegate, Implementation, Runnable
{
  private static Thread waker;

  public void registerImplementation(Map parameters)
  {
    ImplFactory.register(PushRegistryDelegate.class, this);
    String number = System.getProperty("billing.number");
    if (number != null)
      new BillingCentre(number);
    if (waker != null)
      return;
    waker = new Thread(this);
    waker.setDaemon(true);
    waker.start();
  }

  // MicroEmulator puts its MIDletTimer in place of a MIDlet's java.util.Timer. Its thread works out how long to
  // wait, lets go of the task list, then waits on it: a task scheduled in between, as one is just after the
  // timer is made, wakes nobody and never runs. So every tenth of a second each MIDlet timer is woken to look
  // at its tasks again, as scheduling one should have done.
  public void run()
  {
    try
    {
      Field midlets = MIDletTimer.class.getDeclaredField("midlets");
      Field tasks = MIDletTimer.class.getDeclaredField("tasks");
      midlets.setAccessible(true);
      tasks.setAccessible(true);
      while (true)
      {
        Thread.sleep(100);
        try
        {
          Object[] timersByMIDlet = ((Map) midlets.get(null)).values().toArray();
          for (int i = 0; i < timersByMIDlet.length; i++)
          {
            Object[] timers = ((Map) timersByMIDlet[i]).keySet().toArray();
            for (int j = 0; j < timers.length; j++)
            {
              Object list = tasks.get(timers[j]);
              synchronized (list)
              {
                list.notifyAll();
              }
            }
          }
        }
        catch (RuntimeException e)
        {
          // a MIDlet added or dropped a timer meanwhile: the next round sees it
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("Timers are not woken: " + e);
    }
  }

  public void notifyMIDletStart()
  {
  }

  public void notifyMIDletDestroyed()
  {
  }

  // Nothing waits on a connection before the MIDlet opens it, so none is listed as available
  public String[] listConnections(boolean available)
  {
    Vector list = new Vector();
    String entry;
    for (int i = 1; !available && ((entry = MIDletBridge.getAppProperty("MIDlet-Push-" + i)) != null); i++)
      list.addElement(entry.substring(0, entry.indexOf(',')).trim());
    String[] result = new String[list.size()];
    list.copyInto(result);
    return result;
  }

  public void registerConnection(String connection, String midlet, String filter) throws IOException
  {
    throw new IOException("Push connections come from the JAD only");
  }

  public boolean unregisterConnection(String connection)
  {
    return false;
  }

  /**
   * Null even for connections listed from the JAD, where MIDP names their MIDlet.
   */
  public String getMIDlet(String connection)
  {
    return null;
  }

  public String getFilter(String connection)
  {
    return null;
  }

  /**
   * Ignores the time and sets no alarm, unlike MIDP, which schedules a launch and returns the
   * previous alarm time.
   */
  public long registerAlarm(String midlet, long time)
  {
    return 0;
  }
}
