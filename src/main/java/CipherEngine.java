import org.bouncycastle.crypto.BlockCipher;

// A block cipher engine, as createCipher() returns it and the modes wrap it
public interface CipherEngine extends BlockCipher
{
}
