/*
 * Runs each purchase flow end to end in the emulator through Phone: a test presses soft keys,
 * picks list rows and fills fields, then checks screen text, lines printed by the billing centre
 * and emulator, and records of the PARECORD store. startWith restarts the phone with one shipped
 * resource edited, so a test can change the config or the English texts. buyBySms and
 * sendFromTheSubscribeScreen are shared steps that HttpBillingTest also uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The jobs, each through the example MIDlet in a fresh phone with the shipped config
public class BillingJobsTest
{
  /**
   * The SMS body up to the card field: a space after SMSBIL, a 17-letter and 3-digit id, fee 0300,
   * app id GAME0001, 43 characters of the codec's base64 alphabet, a star, then a fixed text,
   * language, platform and a number padded with underscores; each test appends the 15-digit card
   * and a flag letter.
   */
  static final String SMS_2_1 = "SMSBIL [A-Za-z]{17}[0-9]{3}0300GAME0001[A-Za-z0-9./]{43}\\*U21zQmls;en;MicroEmulator-2.0;[0-9]+_*";

  /**
   * Holds the edited resources of startWith; JUnit gives each test an empty folder and deletes it
   * afterwards.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void startPhone() throws Exception
  {
    Phone.start("example/SmsBillingExample.jad");
  }

  // Waits for the billing centre's answer to each SMS sent, so that none reaches the next test's phone
  @After
  public void waitForTheAnswers() throws Exception
  {
    // Text holding the marker twice splits into three parts, so sent is 2, and the method then
    // waits for the second reply line.
    int sent = Phone.printed.toString().split("Billing centre received").length - 1;
    if (sent > 0)
      Phone.waitForPrinted("notifyIncomingMessage - Exception", sent);
  }

  @Test
  public void initializeBuildsTheStoreAndTheClientIsNotActivated() throws Exception
  {
    // The Billing ready item carries its own newline, so an empty line sits before Not activated;
    // before any purchase record 9 reads 8001.
    assertEquals("Example game\nBilling ready\n\nNot activated\n", Phone.text());
    assertEquals(13, RecordStore.openRecordStore("PARECORD", false).getNumRecords());
    assertEquals("8001", Phone.record(9));
    assertEquals(Boolean.FALSE, Phone.call(Phone.client(), "isActivated"));
  }

  // Starts the phone again with a shipped resource changed
  void startWith(String resource, String shipped, String changed) throws Exception
  {
    // Always reads the shipped file, so edits never build on one another; replaceFirst takes
    // shipped as a regular expression and changes only its first match, and the edited copy goes
    // on the app classpath through --appclasspath.
    String text = new String(Files.readAllBytes(new File("src/main/resources/" + resource).toPath()), "UTF-8");
    Files.write(new File(folder.getRoot(), resource).toPath(), text.replaceFirst(shipped, changed).getBytes("UTF-8"));
    Phone.start("example/SmsBillingExample.jad", "--appclasspath", folder.getRoot().getPath());
  }

  @Test
  public void initializeRefusesAnAppIdThatIsNotEightCharacters() throws Exception
  {
    // Seven characters make initialize return false, which the example shows as Billing not
    // configured.
    startWith("config", "GAME0001", "GAME001");
    assertTrue(Phone.text().contains("Billing not configured"));
  }

  @Test
  public void buyShowsTheProductListWhoseSmsRowLeadsToSubscribeThenActivate() throws Exception
  {
    // Row 1 of the list is SMS; its first screen is the subscribe notice, and Retry there leads on
    // to the activation notice with the hotline.
    Phone.press("Buy");
    assertEquals("Ways to buy\nPoint card\nSMS\nCode\n", Phone.waitFor("Ways to buy"));
    Phone.choose(1);
    Phone.waitFor("To play on, buy Example Game for 300. Choose Retry to go on.");
    Phone.press("Retry");
    Phone.waitFor("Send one SMS of 300 to activate the full Example Game.\nHotline: 555-0100");
  }

  /**
   * Goes from the main form to a sent purchase SMS; callers then wait on the printed output for
   * the centre's receipt.
   */
  static void buyBySms() throws Exception
  {
    Phone.press("Buy");
    Phone.waitFor("Ways to buy");
    Phone.choose(1);
    sendFromTheSubscribeScreen();
  }

  // Subscribe, Retry, activate, OK, SMS notice, OK: the purchase goes out
  static void sendFromTheSubscribeScreen() throws Exception
  {
    Phone.waitFor("Choose Retry");
    Phone.press("Retry");
    Phone.waitFor("Send one SMS of 300");
    Phone.press("OK");
    Phone.waitFor("One SMS costing 300 will now be sent.");
    Phone.press("OK");
  }

  @Test
  public void buyBySmsSendsThePurchaseThenAsksAgainAndGivesUpAtThreeTries() throws Exception
  {
    // Cuts the shipped 30000 to 2000 so that the prompts to send again appear within the ten
    // seconds that waitFor allows.
    startWith("config", "\n30000\n", "\n2000\n");
    buyBySms();
    String sms = Phone.waitForPrinted("Billing centre received at sms://5551234: ", 1);
    // From the buy flow the card field is fifteen zeros when no card was entered, and the flag is
    // Y.
    assertTrue(sms, sms.matches(SMS_2_1 + "000000000000000Y"));
    Phone.settle();
    // Record 9 reads 8002 once the purchase is sent, and a second Buy then shows the waiting
    // screen instead of the subscribe notice.
    assertEquals("8002", Phone.record(9));
    Phone.press("Buy");
    Phone.waitFor("Ways to buy");
    Phone.choose(1);
    Phone.waitFor("Waiting for the billing centre...\nYour purchase SMS was sent.");
    // RetryTask raises its count on each firing: after sends 1 and 2 it asks to send again, after
    // send 3 the count reaches 3 and it gives up, and the test then expects 8001 in record 9.
    for (int send = 2; send <= 3; send++)
    {
      Phone.waitFor("The billing centre has not answered yet. Send the purchase SMS again?");
      Phone.press("OK");
      Phone.waitForPrinted("Billing centre received at sms://5551234: ", send);
    }
    Phone.waitFor("The billing centre has not answered after three tries.");
    Phone.settle();
    assertEquals("8001", Phone.record(9));
  }

  @Test
  public void theBillingCentresUnpaidReplyIsCountedAndActivatesNothing() throws Exception
  {
    buyBySms();
    // The unpaid notice arrives about three seconds after the send; once it is handled, record 6
    // holds 1 and record 9 stays 8002.
    Phone.waitForPrinted("notifyIncomingMessage - Exception", 1);
    assertEquals("1", Phone.record(6));
    assertEquals(Boolean.FALSE, Phone.call(Phone.client(), "isActivated"));
    assertEquals("8002", Phone.record(9));
  }

  @Test
  public void aPointCardOfFifteenDigitsGoesIntoTheSmsAndAnotherLengthEndsThePurchase() throws Exception
  {
    Phone.press("Buy");
    Phone.waitFor("Ways to buy");
    // Row 0 is the point card: five digits are refused and OK returns to the main form, the field
    // still holds 12345 on the next visit, and fifteen digits typed over it go into the SMS ahead
    // of the Y flag.
    Phone.choose(0);
    Phone.waitFor("Enter your 15-digit point card number:");
    Phone.type("12345");
    Phone.press("OK");
    Phone.waitFor("A point card number has 15 digits.");
    Phone.press("OK");
    Phone.waitFor("Example game");
    Phone.press("Buy");
    Phone.waitFor("Ways to buy");
    Phone.choose(0);
    Phone.waitFor("12345");
    Phone.type("123456789012345");
    Phone.press("OK");
    sendFromTheSubscribeScreen();
    String sms = Phone.waitForPrinted("Billing centre received at sms://5551234: ", 1);
    assertTrue(sms, sms.matches(SMS_2_1 + "123456789012345Y"));
  }

  // A part payment (record 5) leaves the rest to pay in pages of 20 (record 4), on the first send and on the next
  @Test
  public void aPartPaymentLeavesTheRestToPayInPagesOfTwenty() throws Exception
  {
    startWith("config", "\n30000\n", "\n2000\n");
    Phone.setRecord(5, "20");
    buyBySms();
    Phone.waitForPrinted("Billing centre received at sms://5551234: ", 1);
    Phone.settle();
    assertEquals("14", Phone.record(4));
    Phone.waitFor("Send the purchase SMS again?");
    // With 30 in record 5 before the resend, the test still expects record 4 to read 14 after the
    // second send.
    Phone.setRecord(5, "30");
    Phone.press("OK");
    Phone.waitForPrinted("Billing centre received at sms://5551234: ", 2);
    Phone.settle();
    assertEquals("14", Phone.record(4));
  }

  @Test
  public void aWrongCodeShowsThePurchaseScreenAndResetsTheStatus() throws Exception
  {
    // Record 9 is set to 8002 first; the code screen shows 98765432109876543 and GAME0001 on lines
    // of their own, and twelve A characters are refused, putting record 9 back to 8001.
    Phone.setRecord(9, "8002");
    Phone.press("Buy");
    Phone.waitFor("Ways to buy");
    Phone.choose(2);
    assertTrue(Phone.waitFor("Activate by code").contains("\n98765432109876543\nGAME0001\n"));
    Phone.type("AAAAAAAAAAAA");
    Phone.press("OK");
    Phone.waitFor("Code not valid\nThe code is not valid. Buy Example Game by SMS, or call 555-0100.");
    assertEquals("8001", Phone.record(9));
    assertEquals(Boolean.FALSE, Phone.call(Phone.client(), "isActivated"));
  }

  @Test
  public void theCodeScreenNeedsNoFieldLabelOrDefault() throws Exception
  {
    // Drops the two lines after your code: from the English texts; the code screen must still open
    // without them.
    startWith("en", "your code:\nCode\n \n", "your code:\n");
    Phone.press("Buy");
    Phone.waitFor("Ways to buy");
    Phone.choose(2);
    Phone.waitFor("Activate by code");
  }

  @Test
  public void theMainMenuBuysShowsTheStatusAndOpensTheWebSite() throws Exception
  {
    // Menu rows are 0 Buy, which opens the subscribe notice, 1 Status and 2 Web site, whose
    // platform request the emulator prints.
    Phone.press("Menu");
    assertEquals("Example Game\nBuy\nStatus\nWeb site\n", Phone.waitFor("Web site"));
    Phone.choose(1);
    assertEquals("Status\nExample Game:Not activated\n", Phone.waitFor("Not activated"));
    Phone.press("Close");
    Phone.waitFor("Example game");
    Phone.press("Menu");
    Phone.waitFor("Web site");
    Phone.choose(0);
    Phone.waitFor("Choose Retry");
    Phone.press("Close");
    Phone.waitFor("Example game");
    Phone.press("Menu");
    Phone.waitFor("Web site");
    Phone.choose(2);
    Phone.waitForPrinted("MIDlet requests that the device handle the following URL: http://www.example.com/game", 1);
  }

  @Test
  public void anSmsThatCannotBeSentShowsTheFailureScreenAndResetsTheStatus() throws Exception
  {
    // Points sends at a number where no connection listens, so the SMS connection's send throws
    // IOException; no SMS is received, so the After method waits for nothing.
    Phone.field(Phone.client(), "smsDestination").set(Phone.client(), "sms://5550000");
    buyBySms();
    Phone.waitFor("Sending failed\nThe SMS could not be sent.");
    Phone.settle();
    assertEquals("8001", Phone.record(9));
  }

  @Test
  public void protocolTwoZeroSendsNoSpaceAndNoCardWhereTwoOneDoes() throws Exception
  {
    // Calls buildMessages directly, outside the buy flow: under 2.1 the flag is X, and once
    // configLines[21] is 2.0 the body has no space after SMSBIL, 64 alphabet characters with no
    // star, and no card or flag.
    Object client = Phone.client();
    String[] config = (String[]) Phone.member(client, "configLines");
    String sms = ((String[]) Phone.call(client, "buildMessages", "sms://:5000"))[0];
    assertTrue(sms, sms.matches(SMS_2_1 + "000000000000000X"));
    config[21] = "2.0";
    sms = ((String[]) Phone.call(client, "buildMessages", "sms://:5000"))[0];
    assertTrue(sms, sms.matches("SMSBIL[A-Za-z]{17}[0-9]{3}0300GAME0001[A-Za-z0-9./]{64}U21zQmls;en;MicroEmulator-2.0;[0-9]+_*"));
  }
}
