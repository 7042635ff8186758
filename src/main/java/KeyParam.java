import org.bouncycastle.crypto.params.KeyParameter;

public class KeyParam extends KeyParameter
{
  public KeyParam(byte[] key)
  {
    super(key);
  }
}
