import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// The jobs, each through the example MIDlet in a fresh phone
public class BillingJobsTest
{
  @Before
  public void startPhone() throws Exception
  {
    Phone.start();
  }

  @Test
  public void initializeBuildsTheStoreAndIsNotActivated() throws Exception
  {
    assertTrue(Phone.text().contains("Billing ready\n"));
    assertTrue(Phone.text().contains("Not activated"));
    assertEquals(13, RecordStore.openRecordStore("PARECORD", false).getNumRecords());
    assertEquals("8001", Phone.record(9));
    assertEquals(Boolean.FALSE, Phone.call(Phone.client(), "isActivated"));
  }

  @Test
  public void buyShowsTheProductListThenSubscribeThenActivate() throws Exception
  {
    Phone.press("Buy");
    assertEquals("Ways to buy\nPoint card\nSMS\nCode\n", Phone.waitFor("Ways to buy"));
    Phone.choose(1);
    Phone.waitFor("Choose Retry to go on.");
    Phone.press("Retry");
    Phone.waitFor("Send one SMS of 300 to activate the full Example Game.\nHotline: 555-0100");
  }
}
