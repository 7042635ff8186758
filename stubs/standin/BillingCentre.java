// Stand-in for the billing centre that takes purchase SMS (an outside billing service, not rebuilt).
// It takes each SMS sent to its number, prints what it received, and answers unpaid: a plain-text notice,
// holding no key, to the push connections the game registered. It never activates anything.
// Like a real billing centre it answers after a few seconds, not while the game still stores what it sent.
package standin;

import java.io.IOException;

import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.sms.Connection;

public class BillingCentre implements MessageListener
{
  public BillingCentre(String number)
  {
    Connection connection = (Connection) new Connection().openConnection("sms://:" + number, 3, false);
    connection.setMessageListener(this);
  }

  public void notifyIncomingMessage(MessageConnection connection)
  {
    try
    {
      TextMessage message = (TextMessage) connection.receive();
      System.out.println("Billing centre received at " + message.getAddress() + ": " + message.getPayloadText());
      Thread.sleep(3000);
      String[] pushConnections = PushRegistry.listConnections(false);
      for (int i = 0; i < pushConnections.length; i++)
      {
        TextMessage reply = (TextMessage) connection.newMessage("text");
        reply.setAddress(pushConnections[i]);
        reply.setPayloadText("Not paid: this billing centre takes no payment.");
        connection.send(reply);
      }
    }
    catch (IOException e)
    {
      System.out.println("Billing centre could not answer: " + e.getMessage());
    }
    catch (InterruptedException e)
    {
    }
  }
}
