// Stand-in for the handset's Wireless Messaging API (JSR 120): no registry serves it. Called members only.
package javax.wireless.messaging;

public interface BinaryMessage extends Message
{
  byte[] getPayloadData();
}
