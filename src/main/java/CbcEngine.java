import org.bouncycastle.crypto.modes.CBCBlockCipher;

public class CbcEngine extends CBCBlockCipher implements CipherEngine
{
  public CbcEngine(CipherEngine engine)
  {
    super(engine);
  }
}
