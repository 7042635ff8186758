// The buffered cipher that encrypts and decrypts the records and the billing replies
public interface BlockCipher
{
  void init(boolean forEncryption, KeyParam key);

  int getOutputSize(int length);

  int processBytes(byte[] input, int inOffset, int length, byte[] output, int outOffset);

  int doFinal(byte[] output, int outOffset) throws CipherException;

  CipherEngine getEngine();
}
