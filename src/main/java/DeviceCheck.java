// Sony Ericsson handsets get the alternate screen set and CANCEL-type commands
public class DeviceCheck
{
  static boolean check(Session session)
  {
    // The property can be absent, so a null platform counts as not Sony Ericsson.
    return (session.platform != null) && session.platform.startsWith("SonyEricsson");
  }
}
