import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

// PKCS7-padded buffered cipher over an engine
public class PaddedCipher extends PaddedBufferedBlockCipher implements BlockCipher
{
  public PaddedCipher(CipherEngine engine)
  {
    super(engine);
  }

  public void init(boolean forEncryption, KeyParam key)
  {
    super.init(forEncryption, key);
  }

  public int doFinal(byte[] output, int outOffset) throws CipherException
  {
    try
    {
      return super.doFinal(output, outOffset);
    }
    catch (InvalidCipherTextException e)
    {
      throw new CipherException(e.getMessage());
    }
  }

  public CipherEngine getEngine()
  {
    return (CipherEngine) getUnderlyingCipher();
  }
}
