// What the library knows of the handset it runs on
public class Session
{
  /**
   * Read once per Session; null when the handset defines no platform.
   */
  String platform = System.getProperty("microedition.platform");
}
