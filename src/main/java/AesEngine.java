import org.bouncycastle.crypto.engines.AESEngine;

public class AesEngine extends AESEngine implements CipherEngine
{
}
