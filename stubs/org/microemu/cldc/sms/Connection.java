// Stand-in for the handset's SMS, which MicroEmulator lacks: it loads this class for the "sms" scheme.
// sms://NUMBER connections send; sms://:PORT connections receive. Messages travel inside this JVM: a message
// to sms://NUMBER:PORT (or sms://:PORT) reaches the connection open at sms://:PORT, one to sms://NUMBER the
// connection open at sms://:NUMBER (the billing centre's). A message that no open connection takes fails to send.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
  private static Hashtable receivers = new Hashtable();
  private String port;
  private Vector inbox = new Vector();
  private MessageListener listener;

  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
  {
    Connection connection = new Connection();
    String target = name.substring("sms://".length());
    if (target.startsWith(":"))
    {
      connection.port = target.substring(1);
      receivers.put(connection.port, connection);
    }
    return connection;
  }

  /**
   * Any type gives a text message in this stub; JSR 120 gives a binary message for "binary" and
   * throws IllegalArgumentException for an unknown type.
   */
  public Message newMessage(String type)
  {
    return new Text();
  }

  public void send(Message message) throws IOException
  {
    String target = message.getAddress().substring("sms://".length());
    Connection receiver = (Connection) receivers.get(target.substring(target.lastIndexOf(':') + 1));
    if (receiver == null)
      throw new IOException("No one takes SMS at " + message.getAddress());
    Text copy = new Text();
    copy.address = message.getAddress();
    copy.text = ((TextMessage) message).getPayloadText();
    receiver.deliver(copy);
  }

  private void deliver(final Message message)
  {
    synchronized (inbox)
    {
      inbox.addElement(message);
      inbox.notifyAll();
    }
    if (listener != null)
      new Thread()
      {
        public void run()
        {
          listener.notifyIncomingMessage(Connection.this);
        }
      }.start();
  }

  public Message receive() throws IOException
  {
    synchronized (inbox)
    {
      try
      {
        while (inbox.isEmpty())
          inbox.wait();
      }
      catch (InterruptedException e)
      {
        throw new IOException("receive interrupted");
      }
      Message message = (Message) inbox.firstElement();
      inbox.removeElementAt(0);
      return message;
    }
  }

  public void setMessageListener(MessageListener listener)
  {
    this.listener = listener;
  }

  public void close()
  {
    if ((port != null) && (receivers.get(port) == this))
      receivers.remove(port);
  }

  private static class Text implements TextMessage
  {
    private String address;
    private String text;

    public String getAddress()
    {
      return address;
    }

    public void setAddress(String address)
    {
      this.address = address;
    }

    public String getPayloadText()
    {
      return text;
    }

    public void setPayloadText(String text)
    {
      this.text = text;
    }
  }
}
