import org.bouncycastle.crypto.InvalidCipherTextException;

// A final block that fails to decrypt or unpad
public class CipherException extends InvalidCipherTextException
{
  public CipherException(String message)
  {
    super(message);
  }
}
