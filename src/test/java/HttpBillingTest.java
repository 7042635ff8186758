/*
 * Runs the buy flow against BillingServer over HTTP instead of SMS. The example starts from its
 * HTTP JAD, and the JVM's HTTP proxy properties send its requests to the loopback server, which is
 * started once for the whole class. The server prints the method, path and each query field on a
 * line of its own, and the tests read these back with waitForPrinted. answer is a static shared by
 * all requests, so a test that changes it relies on the After method to restore the unpaid text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.BillingServer;

// Buy over HTTP (mode 100): the example run with its HTTP JAD, the JVM pointed at the billing server stand-in
public class HttpBillingTest
{
  static HttpServer server;
  static final String UNPAID = BillingServer.answer;

  @BeforeClass
  public static void startServer() throws Exception
  {
    // Port 0 lets the system pick a free port, which is then read back from the server's address.
    server = BillingServer.start(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
  }

  @AfterClass
  public static void stopServer()
  {
    server.stop(0);
  }

  @After
  public void answerUnpaid()
  {
    BillingServer.answer = UNPAID;
  }

  @Test
  public void theRequestReachesTheBillingServerAndItsUnpaidAnswerActivatesNothing() throws Exception
  {
    Phone.start("example/SmsBillingExample-http.jad");
    BillingJobsTest.buyBySms();
    // Each query field prints as two spaces and NAME=value, so the prefix leaves just the value.
    assertEquals("/smspa2/pa_request2.jsp", Phone.waitForPrinted("Billing server received POST ", 1));
    assertEquals("98765432", Phone.waitForPrinted("  PNUM=", 1));
    assertTrue(Phone.waitForPrinted("  AID=", 1).matches("[A-Za-z]{17}[0-9]{3}"));
    assertEquals("0300", Phone.waitForPrinted("  FEE=", 1));
    assertEquals("000000000000000", Phone.waitForPrinted("  PTCNO=", 1));
    assertEquals("Y", Phone.waitForPrinted("  FLAG=", 1));
    Phone.settle();
    assertNotNull(Phone.member(Phone.client(), "timer"));
    assertEquals(Boolean.FALSE, Phone.call(Phone.client(), "isActivated"));
  }

  @Test
  public void anAnswerWhoseKeyIsNotValidActivatesNothing() throws Exception
  {
    BillingServer.answer = "<AKEY>AAAAAAAAAAAAAAAAAAAAAA**</AKEY>\n";
    Phone.start("example/SmsBillingExample-http.jad");
    BillingJobsTest.buyBySms();
    Phone.waitForPrinted("Billing server received POST ", 1);
    Phone.settle();
    assertNotEquals("the reply was not read", "0", Phone.record(13));
    assertEquals(Boolean.FALSE, Phone.call(Phone.client(), "isActivated"));
  }
}
