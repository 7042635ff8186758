// Stand-in for the handset's push registry, which lists nothing in MicroEmulator. Registered with
// "--impl standin.Handset": it lists the MIDlet's MIDlet-Push-n connections (from the JAD given with
// --propertiesjad). Where the system property billing.number is set, it also starts the billing centre
// stand-in at that number.
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public class Handset implements ImplementationInitialization, PushRegistryDelegate, Implementation
{
  public void registerImplementation(Map parameters)
  {
    ImplFactory.register(PushRegistryDelegate.class, this);
    String number = System.getProperty("billing.number");
    if (number != null)
      new BillingCentre(number);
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

  public String getMIDlet(String connection)
  {
    return null;
  }

  public String getFilter(String connection)
  {
    return null;
  }

  public long registerAlarm(String midlet, long time)
  {
    return 0;
  }
}
