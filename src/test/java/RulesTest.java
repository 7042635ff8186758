/*
 * Checks the library's helpers by calling them through Phone.call, the static ones on the class
 * and the rest on one client built with the no-argument constructor. It covers the base64 codec,
 * the UTF-8 coder, split and replaceAll, and the AES record cipher, which is compared with the
 * platform's own Cipher.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

// The codecs and the record cipher that the jobs rest on
public class RulesTest
{
  SmsBillingClient client = new SmsBillingClient();

  String text(Object bytes)
  {
    return new String((byte[]) bytes);
  }

  @Test
  public void base64PadsWithStarsAndUsesDotAndSlash() throws Exception
  {
    assertEquals("YQ**", text(Phone.call(SmsBillingClient.class, "base64Encode", "a".getBytes())));
    assertEquals("YWI*", text(Phone.call(SmsBillingClient.class, "base64Encode", "ab".getBytes())));
    // Bytes FB EF FF form the bit groups 62, 62, 63, 63, so dot stands for 62 and slash for 63;
    // the newline in YW\nI* is skipped when decoding.
    assertEquals("..//", text(Phone.call(SmsBillingClient.class, "base64Encode", new byte[] { -5, -17, -1 })));
    assertEquals("a", text(Phone.call(SmsBillingClient.class, "base64Decode", "YQ**".getBytes())));
    assertEquals("ab", text(Phone.call(SmsBillingClient.class, "base64Decode", "YW\nI*".getBytes())));
    assertArrayEquals(new byte[] { -5, -17, -1 }, (byte[]) Phone.call(SmsBillingClient.class, "base64Decode", "..//".getBytes()));
  }

  @Test
  public void utf8CoderRoundTripsNonAsciiAndMarksBrokenSequences() throws Exception
  {
    byte[] encoded = (byte[]) Phone.call(SmsBillingClient.class, "encodeUtf8", "é€x".toCharArray());
    assertArrayEquals("é€x".getBytes("UTF-8"), encoded);
    assertEquals("é€x", Phone.call(SmsBillingClient.class, "decodeUtf8", encoded));
    // A lead byte 0xC3 without its continuation byte becomes one question mark, and decoding goes
    // on with x.
    assertEquals("?x", Phone.call(SmsBillingClient.class, "decodeUtf8", new byte[] { (byte) 0xC3, 'x' }));
  }

  @Test
  public void splitKeepsEmptyPartsAndReplaceAllReplacesEachOnce() throws Exception
  {
    assertArrayEquals(new String[] { "a", "", "b" }, (String[]) Phone.call(SmsBillingClient.class, "split", "a;;b", ";"));
    assertArrayEquals(new String[] { "ab" }, (String[]) Phone.call(SmsBillingClient.class, "split", "ab", ";"));
    assertEquals("abc", Phone.call(client, "replaceAll", "a_b__c", "_", ""));
    // Replacement text is not scanned again: each x in xx becomes xy once.
    assertEquals("xyxy", Phone.call(client, "replaceAll", "xx", "x", "xy"));
  }

  @Test
  public void recordCipherIsAesCbcWithPkcs7AndRoundTrips() throws Exception
  {
    byte[] key = "0123456789abcdef".getBytes();
    byte[] sealed = (byte[]) Phone.call(client, "encryptBytes", key, "ACTIVATED");
    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // An all-zero IV with PKCS5 padding must give the same bytes as encryptBytes, and a different
    // key must not decrypt to the plain text.
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
    assertArrayEquals(aes.doFinal("ACTIVATED".getBytes()), sealed);
    assertEquals("ACTIVATED", Phone.call(client, "decryptToString", key, sealed));
    assertNotEquals("ACTIVATED", Phone.call(client, "decryptToString", "fedcba9876543210".getBytes(), sealed));
  }
}
