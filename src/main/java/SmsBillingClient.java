/*
 * Runs a paid-activation flow on a MIDP handset. initialize loads a bundled config and a
 * per-locale screen resource, and it prepares a 13-record RMS store. Screen commands then start
 * run() on a new thread. run() moves a stored status code (8001 idle, 8002 waiting, 8004 done),
 * builds a request with an AES-encrypted part keyed from the IMEI, the app id and the config, and
 * sends it by SMS or HTTP. A push SMS, the HTTP reply or a typed code all end in processSmsReply,
 * which may store the encrypted marker that isActivated checks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Acts as its own worker and listener. run() performs one billing attempt off the thread that
 * delivers commands. commandAction routes every form and list command by the id of the screen last
 * shown. notifyIncomingMessage handles SMS that arrive on the connections opened by
 * checkPushConnections. The read helpers for page count, used amount, incoming count and last time
 * copy the stored value into the matching field, so code that needs the persisted value calls them
 * before using the field.
 */
public final class SmsBillingClient implements Runnable, CommandListener, MessageListener
{

  private Display display = null;
  private MIDlet midlet = null;
  /**
   * Lines of the /config resource, indexed by position: 0 app id, 1 the PIN that also gives the
   * price, 2 the base64 cipher key, 3 the SMS number, 4 the reply port, 5 the fallback locale
   * resource, 6 a tag padded into the request, 7 a URL, 8 the product name, 9 to 18 the key table
   * used by buildKey, 19 the hotline, 20 thresholds, 21 the protocol version, 22 the handset
   * family, 23 the timeout and 24 the enabled switch.
   */
  private String[] configLines;
  private String[][] localeRows;
  private boolean configLoaded;

  private String imei = "";
  private String appId = "";
  private String pin = "";
  private String cipherKey = "";
  private String smsDestination = "";
  /**
   * Price parsed from config entry 1 after CR and LF are removed, so "0050" gives 50; it stays 0
   * if parsing fails.
   */
  protected int price = 0;
  protected int retryCount = 0;
  /**
   * Number of 20-unit pages still due, rounded up and mirrored in record 3; run() recomputes it.
   */
  private int pageCount = 0;
  private int sentCount = 0;
  /**
   * Unpaid part of the price, price minus usedAmount, set in run().
   */
  private int remaining = 0;
  /**
   * Amount credited so far, mirrored in record 4 and raised by processSmsReply.
   */
  protected int usedAmount = 0;
  private String hotline = "";
  /**
   * Set from config entry 24; any text other than "true" (case ignored) turns it off, and initApp
   * then skips the pending-purchase check.
   */
  private static boolean enabled = true;
  /**
   * Maps the record index used throughout (0 to 12) to its RMS record id. A freshly created store
   * gets ids 1 to 13 in the order writeRecords adds them, so index i is id i+1. Index 0 holds the
   * encrypted activation marker, 2 the sent count, 3 the page count, 4 the used amount, 5 the
   * incoming count, 6 the last time, 8 the status, 9 the pending flag, 11 a counter and 12 the
   * collected reply texts.
   */
  private static int[] recordIds = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
  private static int counter = 0;
  /**
   * Start of the current timeout window in milliseconds, mirrored in record 6; showCurrentScreen
   * and run() compare the current time against lastTime + timeoutMs.
   */
  private long lastTime = 0;
  /**
   * True while a request is under way. When the status is idle and the app is activated, it picks
   * the wait screen over the notice screen.
   */
  private boolean subscribed = false;
  private String[] pushConnections;
  /**
   * Push connections opened by checkPushConnections, kept referenced together with this object as
   * their listener.
   */
  private Vector connections = new Vector();
  private BinaryMessage binaryMessage;
  private TextMessage textMessage;
  /**
   * Reply text to process next. notifyIncomingMessage, the HTTP branch of run() and
   * verifyAndActivate each set it before calling processSmsReply, which reads it.
   */
  private String incomingText = "this is a test";
  private int incomingCount;

  /**
   * Transport chosen at construction, MODE_HTTP or MODE_SMS; any other value makes buildMessages
   * build no request and run() send nothing.
   */
  private int mode;
  private static final int MODE_HTTP = 100;

  private static final int MODE_SMS = 101;

  /**
   * Idle status kept in record 8, also returned when that record is not a number. run() moves it
   * to 8002 while waiting and showFinalScreen to 8004, and every reset path writes it back.
   */
  private static final int STATUS_SUBSCRIBE = 8001;

  private static boolean started = false;
  /**
   * Read once in initApp; when true, showProductList shows the pending screen instead of the
   * product list.
   */
  private static boolean pendingPurchase = false;
  /**
   * Text field of the most recent input form; readInputField reads it, so such a form must have
   * been shown before a code or card number is read.
   */
  private static TextField textField = null;
  /**
   * Checkbox group of the latest activate or card-number form; anySelected reads it.
   */
  private static ChoiceGroup choiceGroup = null;
  /**
   * Last value read from textField, used to prefill the card-number field when that form is shown
   * again.
   */
  private static String savedInput = "";
  /**
   * Name and payment method per product row, indexed like the list built in showProductList.
   */
  private static String[][] productRows = null;
  private static boolean dirty = false;
  /**
   * Card number from the input screen; buildMessages sends it only when it has exactly 15
   * characters, and 15 zeros otherwise.
   */
  private static String cardNumber = "";
  /**
   * "Y" or "N" from a checkbox; buildMessages sends it as the flag only when it is exactly one
   * character, and "X" otherwise.
   */
  private static String flagSuffix = "";
  /**
   * Passed to DeviceCheck.check, whose result picks the screen set and the command types in
   * loadLocaleTable.
   */
  private Session session;

  /**
   * Plaintext stored encrypted in record 0 once activation succeeds; isActivated decrypts record 0
   * and compares the result with it.
   */
  private static String activatedMarker = "ACTIVATED";
  private String okLabel;
  private String cancelLabel;
  private String backLabel;
  private String helpLabel;
  private String exitLabel;
  private String closeLabel;
  private String retryLabel;
  private String sendLabel;
  private String quitLabel;
  private String[] activateScreen;
  private String[] noticeScreen;
  private String[] reminderScreen;
  private String[] helpScreen;
  private String[] retryScreen;
  private String[] infoScreen;
  private String[] aboutScreen;
  private String[] failureScreen;
  private String[] statusScreen;
  private String[] mainMenuScreen;
  private String[] waitScreen;
  private String[] expiredScreen;
  private String[] subscribeScreen;
  private String[] confirmScreen;
  private String[] pendingScreen;
  private String[] smsScreen;
  private String[] alertScreen;
  private String[] successScreen;
  private String[] codeScreen;
  private String[] productListScreen;
  private String[] purchaseDoneScreen;
  private String[] finalScreen;
  private String[] inputScreen;
  private String[] endScreen;
  /**
   * Shared buffer for readResource, reset on each call; toByteArray hands back a copy, so a
   * returned array outlives the next reset.
   */
  private static ByteArrayOutputStream resourceBuffer = new ByteArrayOutputStream();
  /**
   * 64-symbol alphabet whose last two symbols are '.' and '/'. base64Encode writes these symbols
   * and base64Decode builds its reverse table from them, so both must keep using this same array.
   */
  private static final byte[] base64Alphabet =
  { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
      'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
      'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', '/' };
  /**
   * Reverse of base64Alphabet, built lazily on the first decode. It maps each symbol to its value,
   * whitespace to -2, the '=' and '*' pad characters to -3, and everything else to -1.
   */
  private static byte[] base64DecodeTable = null;
  /**
   * AES-CBC with padding. Every encryptBytes call rebuilds it, decryptToString creates it on
   * demand, and both rekey it before use.
   */
  private BufferedBlockCipher cipher;
  /**
   * Gates notifyDestroyed when the quit command is chosen on the final screen.
   */
  private boolean exitAllowed;
  /**
   * Connection opened by the HTTP branch of run(), then read and closed by readHttpResponse.
   */
  private static HttpConnection httpConnection = null;
  /**
   * Window length in ms. The constructor sets 10000; config entry 23 replaces it, or 300000 (5
   * minutes) replaces it when that entry is not a number.
   */
  private int timeoutMs;
  private Timer timer;
  private RetryTask timerTask;
  private Command cancelCommand;
  private Command okCommand;
  private Command closeCommand;
  private Command retryCommand;
  private Command sendCommand;
  private Command exitCommand;
  private String currentScreenId;
  private Object lock;
  private static boolean[] selectedFlags = null;
  /**
   * Screen to return to. The show methods display nothing while it is null, though some still
   * change the stored status.
   */
  private Displayable parentScreen;
  /**
   * Ten rows of ten characters; remapDigits picks one row by a shift and replaces each digit d
   * with the character at column d of that row.
   */
  private static final char[][] digitMaps =
  {
  { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'K' },
  { 'V', 's', 'e', 'Q', 'E', 'F', 'G', 'z', 'b', 'K' },
  { 'g', 'B', 'P', 'D', 'p', 'F', 'G', 'H', 'l', 'K' },
  { 'A', 'Q', 'C', 'P', 'l', 'c', 'G', 'p', 'I', 'z' },
  { 'A', 'l', 'C', 'D', 'F', 'E', 'G', 'h', 'q', 'z' },
  { 'A', 'a', 'C', 'G', 'E', 'F', 'D', 'g', 'q', 'K' },
  { 'A', 'B', 'C', 'D', 'L', 'F', 'G', 'q', 'I', 'w' },
  { 'Q', 's', 'o', 'D', 'e', 'F', 'G', 'C', 'q', 'K' },
  { 'B', 'A', 'G', 'D', 'E', 'f', 'C', 'P', 'n', 'm' },
  { 'k', 'K', 'C', 'D', 'Q', 'F', 'G', 'a', 'j', 'x' } };
  /**
   * Up to 20 integers taken from config entry 20, split on ';'.
   */
  private int[] thresholds;

  /**
   * Defaults to the SMS transport.
   */
  public SmsBillingClient()
  {
    this(MODE_SMS);
  }

  /**
   * Only sets defaults; nothing is usable until initialize has loaded the config and the screens.
   */
  public SmsBillingClient(int mode)
  {
    session = new Session();
    cipher = null;
    exitAllowed = true;
    timeoutMs = 10000;
    lock = new Object();
    parentScreen = null;
    thresholds = new int[20];

    this.mode = mode;
  }

  /**
   * Returns the status stored in record 8, so "8002" gives 8002. A missing or non-numeric record
   * gives 8001, so a damaged record reads as idle.
   */
  private int readStatus()
  {
    String value = decodeUtf8(loadRecord(8));
    int statusCode = STATUS_SUBSCRIBE;
    try
    {
      statusCode = Integer.parseInt(value);
    }
    catch (NumberFormatException nfe)
    {
      statusCode = STATUS_SUBSCRIBE;
    }
    return statusCode;
  }

  /**
   * Writes the status and reads it back, so the result reflects what the store holds rather than
   * the argument.
   */
  private int updateStatus(int newStatus)
  {
    saveInt(newStatus, 8);
    return readStatus();
  }

  /**
   * Copies record 3 into pageCount and returns it, using 0 for a non-numeric value.
   */
  private int readPageCount()
  {
    String countText = decodeUtf8(loadRecord(3));
    int count = 0;
    try
    {
      count = Integer.parseInt(countText);
    }
    catch (NumberFormatException nfe)
    {
      count = 0;
    }
    return pageCount = count;
  }

  private int updatePageCount(int newCount)
  {
    saveInt(newCount, 3);
    return readPageCount();
  }

  /**
   * Copies record 4 into usedAmount and returns it, 0 when non-numeric. Callers run this before
   * adding to usedAmount so the sum starts from the stored value.
   */
  private int readUsedAmount()
  {
    String value = decodeUtf8(loadRecord(4));
    int amount = 0;
    try
    {
      amount = Integer.parseInt(value);
    }
    catch (NumberFormatException nfe)
    {
      amount = 0;
    }
    return usedAmount = amount;
  }

  private int updateUsedAmount(int newValue)
  {
    saveInt(newValue, 4);
    return readUsedAmount();
  }

  private int readIncomingCount()
  {
    String value = decodeUtf8(loadRecord(5));
    int result = 0;
    try
    {
      result = Integer.parseInt(value);
    }
    catch (NumberFormatException nfe)
    {
      result = 0;
    }
    return incomingCount = result;
  }

  /**
   * Reads record 6 as a long into lastTime. The default "0" makes the first window check count as
   * expired, since the current time is always past 0 + timeoutMs.
   */
  private long readLastTime()
  {
    String value = decodeUtf8(loadRecord(6));
    long result = 0L;
    try
    {
      result = Long.parseLong(value);
    }
    catch (NumberFormatException nfe)
    {
      result = 0L;
    }
    return lastTime = result;
  }

  private long updateLastTime(long newTime)
  {
    saveString(Long.toString(newTime), 6);
    return readLastTime();
  }

  /**
   * Returns record 11 as an int, 0 when non-numeric; showCurrentScreen lets the idle flow go past
   * the subscribe screen only when it is 8101.
   */
  private int readCounter()
  {
    String value = decodeUtf8(loadRecord(11));
    int result = 0;
    try
    {
      result = Integer.parseInt(value);
    }
    catch (NumberFormatException nfe)
    {
      result = 0;
    }
    lastTime = result;
    return result;
  }

  private int updateCounter(int val)
  {
    saveString(Long.toString(8101L), 11);
    return readCounter();
  }

  /**
   * Returns true unless record 9 holds exactly 1000; a missing or non-numeric record counts as
   * pending.
   */
  private boolean readPendingFlag()
  {
    String value = decodeUtf8(loadRecord(9));
    int flag = 0;
    try
    {
      flag = Integer.parseInt(value);
    }
    catch (NumberFormatException nfe)
    {
      flag = 0;
    }
    return flag != 1000;
  }

  /**
   * Record 12 holds every reply text received, joined with commas, or "0" before the first one
   * arrives.
   */
  private String readCode()
  {
    return decodeUtf8(loadRecord(12));
  }

  private String writeCode(String code)
  {
    saveString(code, 12);
    return readCode();
  }

  /**
   * Public entry point. It remembers the screen that every form returns to, then runs initApp and
   * returns whether the config loaded and passed its checks.
   */
  public final boolean initialize(MIDlet midlet, Displayable parentScreen, BlockCipher cipherEngine)
  {
    this.parentScreen = parentScreen;
    return initApp(midlet);
  }

  /**
   * The config must load first, because rebuilding the store encrypts record 0 with buildKey,
   * which reads config entries and the IMEI. The store is checked and rebuilt if needed before the
   * push listeners are registered and the thresholds are parsed.
   */
  private boolean initApp(MIDlet midlet)
  {
    this.midlet = midlet;
    display = Display.getDisplay(this.midlet);
    configLoaded = loadConfigFile();

    // Entry 24 switches the pending-purchase check below.
    if (configLines[24].toLowerCase().equals("true"))
      enabled = true;
    else
      enabled = false;
    // The PIN doubles as the price, so "0050" parses to 50; a failed parse leaves price at 0.
    try
    {
      price = Integer.parseInt(replaceAll(replaceAll(pin, "\r", ""), "\n", ""));
    }
    catch (Exception e)
    {
    }
    if (configLoaded)
    {
      boolean recordsValid;
      // The store counts as valid only if all 13 records can be read and are non-empty. loadRecord
      // returns an empty array when the store or a record cannot be read, so any such problem
      // leads to a rebuild.
      if (recordStoreExists("PARECORD"))
      {
        recordsValid = true;
        for (int i = 0; i < recordIds.length; i++)
        {
          byte[] record = loadRecord(i);
          if (record == null)
          {
            recordsValid = false;
            break;
          }
          if (record.length <= 0)
          {
            recordsValid = false;
            break;
          }
        }
      }
      else
      {
        recordsValid = false;
      }
      boolean isCorrupted = !recordsValid;
      // Deleting and then creating gives an empty store, so the 13 records added next get ids 1 to
      // 13, matching recordIds.
      if (isCorrupted)
      {
        if (recordStoreExists("PARECORD"))
          deleteRecordStore("PARECORD");
        createRecordStore("PARECORD");
      }
      if (isCorrupted)
      {
        // Defaults: record 0 holds "0" encrypted, so isActivated is false; record 8 holds the idle
        // status 8001; every other record holds "0".
        byte[][] records = new byte[13][];
        int[] offsets = new int[records.length];
        int[] lengths = new int[records.length];
        for (int i = 0; i < records.length; i++)
        {
          byte[] recordData;
          if (i == 0)
          {
            recordData = encryptBytes(buildKey(), "0");
          }
          else if (i == 8)
          {
            recordData = encodeUtf8("8001".toCharArray());
          }
          else
          {
            recordData = encodeUtf8("0".toCharArray());
          }
          records[i] = recordData;
          offsets[i] = 0;
          lengths[i] = recordData.length;
        }
        writeRecords("PARECORD", records, offsets, lengths);
      }
      readIncomingCount();
      readStatus();
      if (enabled)
      {
        // pendingPurchase becomes true whenever record 9 held anything but 1000, including the "0"
        // of a fresh store. Writing 1000 right after means the next launch reads false unless the
        // store is rebuilt.
        pendingPurchase = readPendingFlag();

        saveString(Integer.toString(1000), 9);
        readPendingFlag();
      }
    }
    checkPushConnections();
    if (configLines.length >= 20)
    {
      // Entry 20 is trimmed in place, and values are taken only when there are at least two;
      // "5;10;20" fills the first three thresholds. A non-numeric value ends the loop and keeps
      // what was parsed before it.
      configLines[20] = configLines[20].trim();

      if (!configLines[20].equals(""))
      {
        String[] values = split(configLines[20], ";");
        if (values.length > 1)
          try
          {
            for (int idx = 0; (idx < values.length) && (idx < thresholds.length); idx++)
            {
              thresholds[idx] = Integer.parseInt(values[idx]);
            }
          }
          catch (Exception e)
          {
          }
      }
    }
    return configLoaded;
  }

  /**
   * Undoes the encoding used for request and reply payloads: the text becomes one byte per char,
   * is decoded with this base64 variant, and is then AES-decrypted with buildKey.
   */
  private String decryptBase64Text(String encodedText)
  {
    byte[] encodedBytes = stringToBytes(encodedText);
    byte[] decoded = base64Decode(encodedBytes);
    return decryptToString(buildKey(), decoded);
  }

  /**
   * Pads with '_' up to requiredLength, so ("abc", 6) gives "abc___"; a string at least
   * requiredLength long is returned as it is.
   */
  private static String padRight(String data, int requiredLength)
  {
    String padding = "";
    if (data.length() <= requiredLength)
    {
      for (int i = 0; i < requiredLength - data.length(); i++)
        padding = new StringBuffer(String.valueOf(padding)).append("_").toString();
    }
    else
    {
      data.substring(0, requiredLength);
    }
    return new StringBuffer(String.valueOf(data)).append(padding).toString();
  }

  /**
   * Removes every '_', the padding character of padRight, from decrypted reply text.
   */
  private String stripUnderscores(String input)
  {
    return replaceAll(input, "_", "");
  }

  /**
   * Every call first appends the raw text to record 12. The text then counts only if it splits on
   * ';' into exactly four fields and field 0 matches the IMEI digits; otherwise the result is
   * false. Field 1 is the command and field 3 the amount. A number or null error is printed and
   * gives false.
   */
  private boolean processSmsReply()
  {
    boolean completed = false;
    incomingText.length();
    String replyText = incomingText;
    SmsBillingClient self = this;
    String existing = self.readCode();
    // The first reply replaces the initial "0"; later replies are appended after a comma.
    if (existing.equals("0"))
    {
      self.writeCode(replyText);
    }
    else
    {
      self.writeCode(new StringBuffer(String.valueOf(existing)).append(",").append(replyText).toString());
    }
    String[] parts = split(incomingText, ";");
    if (parts.length != 4)
      return completed;
    // Compares the last 17 IMEI characters, with dashes removed, against field 0, both sides
    // trimmed.
    String imeiDigits = extractImei(imei);
    if (!imeiDigits.trim().equals(parts[0].trim()))
      return completed;
    try
    {
      // For "react" the used amount jumps to the full price, so run() then computes zero pages.
      if (parts[1].equals("react"))
      {
        updateUsedAmount(price);
      }
      else
      {
        // Reloads before adding so the sum starts from the stored amount; with 20 stored and field
        // 3 "30", 50 is written.
        readUsedAmount();
        int amount = Integer.parseInt(parts[3].trim());
        usedAmount += amount;
        updateUsedAmount(usedAmount);
      }
      // Activation needs an empty command field, as in the "<imei>;;;0000" text built by
      // verifyAndActivate.
      if (parts[1].equals(""))
      {
        byte[] encData = encryptBytes(buildKey(), activatedMarker);
        saveRecord(encData, 0);
        completed = true;
      }
      String countText = new StringBuffer().append(usedAmount).toString();
      counter += 1;
      pin.trim().equals(countText.trim());
    }
    catch (NumberFormatException nfe)
    {
      nfe.printStackTrace();
    }
    catch (NullPointerException npe)
    {
      npe.printStackTrace();
    }
    return completed;
  }

  /**
   * True only when the store exists and record 0 decrypts under the current key to the marker
   * text. An empty record leaves encoded null and gives false, and a decryption exception also
   * gives false.
   */
  public final boolean isActivated()
  {
    if (!recordStoreExists("PARECORD"))
      return false;
    String encoded = null;
    byte[] record = loadRecord(0);
    if (record.length > 0)
      try
      {
        encoded = decryptToString(buildKey(), record);
      }
      catch (Exception err)
      {
        err.printStackTrace();
        return false;
      }
    boolean activated = activatedMarker.equals(encoded);
    return activated;
  }

  /**
   * Stores text as UTF-8 bytes in the record at the given index (0 to 12).
   */
  private void saveString(String value, int recordIndex)
  {
    byte[] encoded = encodeUtf8(value.toCharArray());
    saveRecord(encoded, recordIndex);
  }

  private void saveInt(int value, int recordIndex)
  {
    saveString(String.valueOf(value), recordIndex);
  }

  /**
   * Opens the existing store without creating it, overwrites the record whose id recordIds gives,
   * and closes the store on every call; write errors are only printed.
   */
  private static void saveRecord(byte[] data, int recordPos)
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("PARECORD", false);
      store.setRecord(recordIds[recordPos], data, 0, data.length);
    }
    catch (RecordStoreFullException e)
    {
      e.printStackTrace();
    }
    catch (RecordStoreNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (RecordStoreException e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        store.closeRecordStore();
      }
      catch (RecordStoreNotOpenException nno)
      {
        System.out.println("paRecordSave():Exception");
      }
      catch (RecordStoreException exc)
      {
        System.out.println("paRecordSave():Exception");
      }
    }
  }

  /**
   * Reads one record by index. It returns an empty array when the store could not be read, and
   * null when the record exists but holds no data; decodeUtf8 turns null into "", so the number
   * parsers fall back to their defaults.
   */
  private byte[] loadRecord(int recordIndex)
  {
    byte[][] record = readRecords("PARECORD", new int[]
    { recordIds[recordIndex] });
    if (record.length == 0)
      return new byte[0];
    return record[0];
  }

  /**
   * Reads several records in one open. Any failure, including a store that did not open, discards
   * all results and returns a zero-length array rather than partial data.
   */
  private static byte[][] readRecords(String storeName, int[] recordIndexes)
  {
    byte[][] result = new byte[recordIndexes.length][];
    if (result.length == 0)
      return new byte[0][0];
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(storeName, false);
    }
    catch (RecordStoreFullException e)
    {
      e.printStackTrace();
    }
    catch (RecordStoreNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (RecordStoreException e)
    {
      e.printStackTrace();
    }
    try
    {
      for (int i = 0; i < recordIndexes.length; i++)
      {
        result[i] = store.getRecord(recordIndexes[i]);
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      result = new byte[0][0];
      try
      {
        if (store != null)
          store.closeRecordStore();
      }
      catch (Exception e1)
      {
      }
    }
    return result;
  }

  /**
   * Probes by opening without create; any exception counts as absent.
   */
  private static boolean recordStoreExists(String storeName)
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(storeName, false);
      store.closeRecordStore();
      return true;
    }
    catch (Exception e)
    {
      try
      {
        if (store != null)
          store.closeRecordStore();
      }
      catch (Exception e1)
      {
      }
    }
    return false;
  }

  /**
   * Creates (or just opens) the store and closes it at once. Errors are ignored, so a failure
   * shows only as later reads failing.
   */
  private static void createRecordStore(String storeName)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Errors are ignored, so a store that cannot be deleted stays as it was.
   */
  private static void deleteRecordStore(String storeName)
  {
    try
    {
      RecordStore.deleteRecordStore(storeName);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Appends each array as a new record, so record ids follow the order of the arrays. On an error
   * the remaining records are skipped and the store is closed.
   */
  private static void writeRecords(String storeName, byte[][] recordData, int[] offsets, int[] lengths)
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(storeName, false);
      for (int i = 0; i < recordData.length; i++)
      {
        store.addRecord(recordData[i], offsets[i], lengths[i]);
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      try
      {
        if (store != null)
          store.closeRecordStore();
      }
      catch (Exception e1)
      {
      }
    }
  }

  /**
   * Fills the config fields and the locale screens, then validates them. It returns false when the
   * resource cannot be read or parsed, the app id is not 8 characters, the PIN is over 4
   * characters or not numeric, the cipher key fails to decode, or the last 17 IMEI characters are
   * not a number.
   */
  private boolean loadConfigFile()
  {
    try
    {
      byte[] configBytes = readResource("/config");
      String configText = decodeUtf8(configBytes);
      configLines = split(configText, "\n");
      loadLocaleTable();
      appId = configLines[0];
      pin = configLines[1];
      cipherKey = configLines[2];
      String imeiResult = "";
      // Entry 22 names the handset family and picks which system properties hold the IMEI. Some
      // families fall back to a second property when the first is null or empty. Families without
      // a branch keep "", which then fails the IMEI check below.
      if (configLines[22].trim().equals("SE"))
      {
        imeiResult = System.getProperty("com.sonyericsson.imei");
      }
      else if (configLines[22].trim().equals("NOKIAS40"))
      {
        imeiResult = System.getProperty("phone.imei");
        if ((imeiResult == null) || (imeiResult.equals("")))
          imeiResult = System.getProperty("com.nokia.IMEI");
      }
      else if (configLines[22].trim().equals("NOKIAS60"))
      {
        imeiResult = System.getProperty("com.nokia.mid.imei");
        if ((imeiResult == null) || (imeiResult.equals("")))
          imeiResult = System.getProperty("com.nokia.IMEI");
      }
      else if (configLines[22].trim().equals("SAMSUNG"))
      {
        imeiResult = System.getProperty("com.samsung.imei");
      }
      else if (configLines[22].trim().equals("MOTOROLA"))
      {
        imeiResult = System.getProperty("IMEI");
        if ((imeiResult == null) || (imeiResult.equals("")))
        {
          imeiResult = System.getProperty("com.motorola.IMEI");
        }
      }
      else if (configLines[22].trim().equals("SIEMENS"))
      {
        imeiResult = System.getProperty("com.siemens.imei");
      }
      else if (configLines[22].trim().equals("SHARP"))
      {
      }
      else if (configLines[22].trim().equals("TOSHIBA"))
      {
      }
      // A null property, but not an empty one, is replaced by a fixed 17-digit value that passes
      // the IMEI check below.
      if (imeiResult == null)
        imeiResult = "98765432109876543";
      imei = imeiResult;
      smsDestination = new StringBuffer("sms://").append(configLines[3]).toString();
      hotline = configLines[19];
    }
    catch (Exception e)
    {
      return false;
    }
    try
    {
      // A non-numeric entry 23 gives a 5-minute window. When the block above failed, this point is
      // never reached and the constructor's 10000 stays.
      timeoutMs = Integer.parseInt(configLines[23]);
    }
    catch (Exception e)
    {
      timeoutMs = 5 * 60 * 1000;
    }
    if (appId.length() != 8)
      return false;
    if (pin.length() > 4)
      return false;
    // "0000" is accepted as it is, because removing zeros would leave an empty string that
    // parseInt rejects. Any other PIN must parse after CR, LF and zeros are removed; "0050" leaves
    // "5".
    if (!pin.equals("0000"))
      try
      {
        String cleanPin = replaceAll(pin, "\r", "");
        cleanPin = replaceAll(cleanPin, "\n", "");
        cleanPin = replaceAll(cleanPin, "0", "");
        if (Integer.parseInt(cleanPin) < 0)
          return false;
      }
      catch (Exception e)
      {
        return false;
      }
    try
    {
      // The key must decode from this base64 variant and pass through reverseBits; any exception
      // makes the config invalid.
      byte[] keyBytes = encodeUtf8(cipherKey.toCharArray());
      byte[] decodedKey = base64Decode(keyBytes);

      reverseBits(decodedKey);
    }
    catch (Exception error)
    {
      error.printStackTrace();
      return false;
    }
    try
    {
      // extractImei throws when fewer than 17 characters remain after dashes are removed, and
      // parseLong throws on a non-digit; either one rejects the config.
      String imeiDigits = extractImei(imei);
      Long.parseLong(imeiDigits);
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }

  /**
   * Returns a one-element array holding the request for the current mode; the element stays null
   * when mode is neither transport.
   */
  private String[] buildMessages(String destinationAddress)
  {
    if (destinationAddress == "")
      destinationAddress = new StringBuffer("sms://:").append(configLines[4]).toString();
    String[] messages = new String[1];

    String priceText = new StringBuffer().append(price).toString();
    // Left-pads the price with zeros to four digits, so 50 becomes "0050"; a longer price is not
    // cut.
    for (int i = priceText.length(); i < 4; i++)
    {
      priceText = new StringBuffer("0").append(priceText).toString();
    }
    String senderFlag;
    // The tag from entry 6 is padded to six characters, with a trailing space added in protocol
    // 2.1.
    if (configLines[21].equals("2.1"))
      senderFlag = new StringBuffer(String.valueOf(padRight(configLines[6], 6))).append(" ").toString();
    else
      senderFlag = padRight(configLines[6], 6);
    String rawKey = cipherKey;
    String baseKey = cipherKey;
    String imeiNormalized = imei;
    imeiNormalized = replaceAll(imeiNormalized, "IMEI ", "");
    String imeiDigits = extractImei(imeiNormalized);
    // extractImei always yields 17 characters, so 3 are missing. Suppose the current time ends in
    // "123": remapDigits uses 123 as the shift, rotates the IMEI and maps it with row 123 % 10 =
    // 3, and then "123" is appended, giving 20 characters.
    if (imeiDigits.length() < 20)
    {
      int missing = 20 - imeiDigits.length();
      String timeText = new StringBuffer(String.valueOf(System.currentTimeMillis())).toString();
      String timeDigits = timeText.substring(timeText.length() - missing, timeText.length());
      int shift = Integer.parseInt(timeDigits);
      String scrambled = remapDigits(imeiDigits, shift);
      imeiDigits = new StringBuffer(String.valueOf(scrambled)).append(timeDigits).toString();
    }
    // The platform string has a fixed vendor name shortened to "SE" before it goes into the
    // footer.
    String locale = System.getProperty("microedition.locale");
    String platform = System.getProperty("microedition.platform");
    platform = replaceAll(platform, "SonyEricsson", "SE");
    // Encrypted part: the cipher key, the reply address and the hash of the product name, joined
    // with ';'. It is padded with '_' to 47 characters for protocol 2.0 or 31 otherwise,
    // AES-encrypted with buildKey, and encoded with base64Encode.
    rawKey = new StringBuffer(String.valueOf(baseKey)).append(";").append(destinationAddress).append(";").append(configLines[8].hashCode()).toString();
    String paddedKey = "";
    if (configLines[21].equals("2.0"))
      paddedKey = padRight(rawKey, 47);
    else
    {
      paddedKey = padRight(rawKey, 31);
    }
    byte[] rawKeyBytes = buildKey();
    byte[] encData = encryptBytes(rawKeyBytes, paddedKey);
    byte[] encodedData = base64Encode(encData);
    String encodedStr = bytesToString(encodedData);
    // The card number is used only if it has exactly 15 characters, else 15 zeros; the flag only
    // if it is one character, else "X".
    String card = cardNumber;
    if ((card.trim().equals("")) || (card.length() != 15))
      card = "000000000000000";
    String flag = "X";
    if ((!flagSuffix.trim().equals("")) && (flagSuffix.length() == 1))
      flag = flagSuffix;
    // Plain footer: the cipher key, locale, platform and page count joined with ';' and padded to
    // 32 characters.
    String footerKey = new StringBuffer(String.valueOf(baseKey)).append(";").append(locale).append(";").append(platform).append(";").append(pageCount).toString();
    footerKey = padRight(footerKey, 32);
    // The SMS body is the parts concatenated without separators. Protocol 2.0 ends at the footer,
    // and every other version appends the card number and flag. HTTP sends the same parts as query
    // parameters, with the current time added.
    switch (mode)
    {
      case MODE_SMS:
        String smsBody = "";
        if (configLines[21].equals("2.0"))
          smsBody = new StringBuffer(String.valueOf(senderFlag)).append(imeiDigits).append(priceText).append(appId).append(encodedStr).append(footerKey).toString();
        else if (configLines[21].equals("2.1"))
        {
          String codePart = new StringBuffer(String.valueOf(card)).append(flag).toString();
          smsBody = new StringBuffer(String.valueOf(senderFlag)).append(imeiDigits).append(priceText).append(appId).append(encodedStr).append(footerKey).append(codePart).toString();
        }
        else
        {
          String codePart = new StringBuffer(String.valueOf(card)).append(flag).toString();
          smsBody = new StringBuffer(String.valueOf(senderFlag)).append(imeiDigits).append(priceText).append(appId).append(encodedStr).append(footerKey).append(codePart).toString();
        }
        messages[0] = smsBody;
        break;

      case MODE_HTTP:
        String requestQuery = "";
        if (configLines[21].equals("2.0"))
          requestQuery = new StringBuffer("PNUM=98765432&AID=").append(imeiDigits).append("&FEE=").append(priceText).append("&TIME=").append(System.currentTimeMillis()).append("&AREQ=").append(encodedStr).append("&MI=").append(footerKey).toString();
        else if (configLines[21].equals("2.1"))
          requestQuery = new StringBuffer("PNUM=98765432&AID=").append(imeiDigits).append("&FEE=").append(priceText).append("&TIME=").append(System.currentTimeMillis()).append("&AREQ=").append(encodedStr).append("&MI=").append(footerKey).append("&PTCNO=").append(card).append("&FLAG=").append(flag).toString();
        else
          requestQuery = new StringBuffer("PNUM=98765432&AID=").append(imeiDigits).append("&FEE=").append(priceText).append("&TIME=").append(System.currentTimeMillis()).append("&AREQ=").append(encodedStr).append("&MI=").append(footerKey).append("&PTCNO=").append(card).append("&FLAG=").append(flag).toString();
        messages[0] = requestQuery;
        break;

      default:
        break;
    }
    return messages;
  }

  /**
   * Loads "/" plus the lowercased locale, such as "/en-us". When that resource is missing it loads
   * the one named in entry 5; a failure there propagates to loadConfigFile, except in the last
   * branch, where it leaves the bytes null.
   */
  private void loadLocaleTable() throws IOException
  {
    byte[] resourceBytes = null;
    String localeName = System.getProperty("microedition.locale");
    String locale = localeName.toLowerCase();
    try
    {
      resourceBytes = readResource(new StringBuffer("/").append(locale).toString());
    }
    catch (Exception e1)
    {
      if (locale.indexOf("zh") >= 0)
      {
        try
        {
          resourceBytes = readResource(new StringBuffer("/").append(configLines[5]).toString());
        }
        catch (Exception e2)
        {
          resourceBytes = readResource(new StringBuffer("/").append(configLines[5]).toString());
        }
      }
      else if (locale.indexOf("en") >= 0)
      {
        try
        {
          resourceBytes = readResource(new StringBuffer("/").append(configLines[5]).toString());
        }
        catch (Exception e3)
        {
          resourceBytes = readResource(new StringBuffer("/").append(configLines[5]).toString());
        }
      }
      else
      {
        try
        {
          resourceBytes = readResource(new StringBuffer("/").append(configLines[5]).toString());
        }
        catch (Exception e)
        {
        }
      }
    }
    String localeText = decodeUtf8(resourceBytes);
    String sectionSeparator = "\n\n";
    String lineSeparator = "\n";
    // Blank lines separate sections and single newlines separate lines, so a screen must contain
    // no empty line or it would split into two sections there.
    String[] sections = split(localeText, sectionSeparator);
    String[][] resultTable = new String[sections.length][];
    for (int i = 0; i < sections.length; i++)
    {
      resultTable[i] = split(sections[i], lineSeparator);
    }
    localeRows = resultTable;
    // Section 0 must list the command labels in this fixed order.
    okLabel = localeRows[0][0];
    cancelLabel = localeRows[0][1];
    helpLabel = localeRows[0][2];
    exitLabel = localeRows[0][3];
    closeLabel = localeRows[0][4];
    backLabel = localeRows[0][5];
    retryLabel = localeRows[0][6];
    sendLabel = localeRows[0][7];
    quitLabel = localeRows[0][8];

    // The alternate screen set starts 24 sections further on
    int offset = 0;
    if (DeviceCheck.check(session))
      offset = 24;

    mainMenuScreen = localeRows[(1 + offset)];
    activateScreen = localeRows[(2 + offset)];
    noticeScreen = localeRows[(3 + offset)];
    reminderScreen = localeRows[(4 + offset)];
    helpScreen = localeRows[(5 + offset)];
    retryScreen = localeRows[(6 + offset)];
    infoScreen = localeRows[(7 + offset)];
    aboutScreen = localeRows[(8 + offset)];
    failureScreen = localeRows[(9 + offset)];
    statusScreen = localeRows[(10 + offset)];
    waitScreen = localeRows[(11 + offset)];
    expiredScreen = localeRows[(12 + offset)];
    subscribeScreen = localeRows[(13 + offset)];
    confirmScreen = localeRows[(14 + offset)];
    pendingScreen = localeRows[(15 + offset)];
    smsScreen = localeRows[(16 + offset)];
    alertScreen = localeRows[(17 + offset)];
    successScreen = localeRows[(18 + offset)];
    codeScreen = localeRows[(19 + offset)];
    productListScreen = localeRows[(20 + offset)];
    purchaseDoneScreen = localeRows[(21 + offset)];
    finalScreen = localeRows[(22 + offset)];
    inputScreen = localeRows[(23 + offset)];
    endScreen = localeRows[(24 + offset)];

    // Only command types differ between the two sets. commandAction matches commands by label, so
    // the type affects how the device presents a command, not how it is handled.
    if (DeviceCheck.check(session))
    {
      cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
      okCommand = new Command(okLabel, Command.OK, 1);
      closeCommand = new Command(closeLabel, Command.CANCEL, 3);
      retryCommand = new Command(retryLabel, Command.OK, 7);
      sendCommand = new Command(sendLabel, Command.CANCEL, 5);
      exitCommand = new Command(quitLabel, Command.OK, 1);
    }
    else
    {
      cancelCommand = new Command(cancelLabel, Command.ITEM, 2);
      okCommand = new Command(okLabel, Command.OK, 1);
      closeCommand = new Command(closeLabel, Command.ITEM, 3);
      retryCommand = new Command(retryLabel, Command.OK, 7);
      sendCommand = new Command(sendLabel, Command.ITEM, 5);
      exitCommand = new Command(quitLabel, Command.OK, 1);
    }
  }

  /**
   * Reads a classpath resource fully into a new array. A missing resource makes
   * getResourceAsStream return null, so the first read throws and the caller's fallback runs.
   */
  private static byte[] readResource(String resourceName) throws IOException
  {
    Object ref = new Object();
    Class clazz = ref.getClass();
    InputStream input = clazz.getResourceAsStream(resourceName);
    int b = -1;
    resourceBuffer.reset();
    while ((b = input.read()) != -1)
    {
      resourceBuffer.write(b);
    }
    input.close();
    return resourceBuffer.toByteArray();
  }

  /**
   * Decodes UTF-8 lead bytes of up to six bytes into chars. A lead without the right continuation
   * bytes, or a stray continuation byte, becomes "?" and decoding moves on by one byte; null gives
   * "".
   */
  private static String decodeUtf8(byte[] data)
  {
    if (data == null)
      return "";
    StringBuffer result = new StringBuffer(data.length);
    for (int idx = 0; idx < data.length; idx++)
    {
      // Bytes are sign-extended to int, so each lead pattern is matched against a negative value:
      // -64 is 110xxxxx, -32 is 1110xxxx, -16 is 11110xxx, and -8 and -4 are the longer forms.
      if ((data[idx] & 0xFFFFFF80) == 0)
      {
        char ch = (char) data[idx];
        result.append(ch);
      }
      else if ((data[idx] & 0xFFFFFFE0) == -64)
      {
        if ((data.length > idx + 1) && ((data[(idx + 1)] & 0xFFFFFFC0) == -128))
        {
          // Bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9, the char é.
          char ch = (char) ((data[idx] & 0x1F) << 6 | (data[(idx + 1)] & 0x3F));
          result.append(ch);
          idx++;
        }
        else
        {
          result.append("?");
        }
      }
      else if ((data[idx] & 0xFFFFFFF0) == -32)
      {
        if ((data.length > idx + 2) && ((data[(idx + 1)] & 0xFFFFFFC0) == -128) && ((data[(idx + 2)] & 0xFFFFFFC0) == -128))
        {
          char ch = (char) ((data[idx] & 0xF) << 12 | (data[(idx + 1)] & 0x3F) << 6 | (data[(idx + 2)] & 0x3F));
          result.append(ch);
          idx += 2;
        }
        else
        {
          result.append("?");
        }
      }
      else if ((data[idx] & 0xFFFFFFF8) == -16)
      {
        if ((data.length > idx + 3) && ((data[(idx + 1)] & 0xFFFFFFC0) == -128) && ((data[(idx + 2)] & 0xFFFFFFC0) == -128) && ((data[(idx + 3)] & 0xFFFFFFC0) == -128))
        {
          char ch = (char) ((data[idx] & 0x7) << 18 | (data[(idx + 1)] & 0x3F) << 12 | (data[(idx + 2)] & 0x3F) << 6 | (data[(idx + 3)] & 0x3F));
          result.append(ch);
          idx += 3;
        }
        else
        {
          result.append("?");
        }
      }
      else if ((data[idx] & 0xFFFFFFFC) == -8)
      {
        if ((data.length > idx + 4) && ((data[(idx + 1)] & 0xFFFFFFC0) == -128) && ((data[(idx + 2)] & 0xFFFFFFC0) == -128) && ((data[(idx + 3)] & 0xFFFFFFC0) == -128) && ((data[(idx + 4)] & 0xFFFFFFC0) == -128))
        {
          char ch = (char) ((data[idx] & 0x3) << 24 | (data[(idx + 1)] & 0x3F) << 18 | (data[(idx + 2)] & 0x3F) << 12 | (data[(idx + 3)] & 0x3F) << 6 | (data[(idx + 4)] & 0x3F));
          result.append(ch);
          idx += 4;
        }
        else
        {
          result.append("?");
        }
      }
      else if ((data[idx] & 0xFFFFFFFE) == -4)
      {
        if ((data.length > idx + 5) && ((data[(idx + 1)] & 0xFFFFFFC0) == -128) && ((data[(idx + 2)] & 0xFFFFFFC0) == -128) && ((data[(idx + 3)] & 0xFFFFFFC0) == -128) && ((data[(idx + 4)] & 0xFFFFFFC0) == -128) && ((data[(idx + 5)] & 0xFFFFFFC0) == -128))
        {
          char ch = (char) ((data[idx] & 0x3) << 30 | (data[(idx + 1)] & 0x3F) << 24 | (data[(idx + 2)] & 0x3F) << 18 | (data[(idx + 3)] & 0x3F) << 12 | (data[(idx + 4)] & 0x3F) << 6 | (data[(idx + 5)] & 0x3F));
          result.append(ch);
          idx += 5;
        }
        else
        {
          result.append("?");
        }
      }
      else
      {
        result.append("?");
      }
    }
    return result.toString();
  }

  /**
   * Sizes the buffer for the worst case of six bytes per char and copies out only the bytes used;
   * null gives null. The char é (0xE9) becomes C3 A9.
   */
  private static byte[] encodeUtf8(char[] chars)
  {
    if (chars == null)
      return null;
    byte[] buffer = new byte[chars.length * 6];
    int pos = 0;
    for (int i = 0; i < chars.length; i++)
    {
      if (chars[i] >> 7 == 0)
      {
        buffer[pos] = (byte) (chars[i] & 0x7F);
        pos++;
      }
      else if (chars[i] >> 11 == 0)
      {
        buffer[pos] = (byte) (0xC0 | chars[i] >> 6 & 0x1F);
        buffer[(pos + 1)] = (byte) (0x80 | chars[i] & 0x3F);
        pos += 2;
      }
      else if (chars[i] >> 16 == 0)
      {
        buffer[pos] = (byte) (0xE0 | chars[i] >> 12 & 0xF);
        buffer[(pos + 1)] = (byte) (0x80 | chars[i] >> 6 & 0x3F);
        buffer[(pos + 2)] = (byte) (0x80 | chars[i] & 0x3F);
        pos += 3;
      }
      else if (chars[i] >> 21 == 0)
      {
        buffer[pos] = (byte) (0xF0 | chars[i] >> 18 & 0x7);
        buffer[(pos + 1)] = (byte) (0x80 | chars[i] >> 12 & 0x3F);
        buffer[(pos + 2)] = (byte) (0x80 | chars[i] >> 6 & 0x3F);
        buffer[(pos + 3)] = (byte) (0x80 | chars[i] & 0x3F);
        pos += 4;
      }
      else if (chars[i] >> 26 == 0)
      {
        buffer[pos] = (byte) (0xF8 | chars[i] >> 24 & 0x3);
        buffer[(pos + 1)] = (byte) (0x80 | chars[i] >> 18 & 0x3F);
        buffer[(pos + 2)] = (byte) (0x80 | chars[i] >> 12 & 0x3F);
        buffer[(pos + 3)] = (byte) (0x80 | chars[i] >> 6 & 0x3F);
        buffer[(pos + 4)] = (byte) (0x80 | chars[i] & 0x3F);
        pos += 5;
      }
      else if (chars[i] >> 31 == 0)
      {
        buffer[pos] = (byte) (0xFC | chars[i] >> 30 & 0x1);
        buffer[(pos + 1)] = (byte) (0x80 | chars[i] >> 24 & 0x3F);
        buffer[(pos + 2)] = (byte) (0x80 | chars[i] >> 18 & 0x3F);
        buffer[(pos + 3)] = (byte) (0x80 | chars[i] >> 12 & 0x3F);
        buffer[(pos + 4)] = (byte) (0x80 | chars[i] >> 6 & 0x3F);
        buffer[(pos + 5)] = (byte) (0x80 | chars[i] & 0x3F);
        pos += 6;
      }
    }
    byte[] result = new byte[pos];
    System.arraycopy(buffer, 0, result, 0, pos);
    return result;
  }

  /**
   * Splits on every occurrence of a non-empty delimiter and keeps empty pieces, so ("a;;b;", ";")
   * gives "a", "", "b", "". Input without the delimiter comes back as one element.
   */
  private static String[] split(String input, String delimiter)
  {
    Vector partsVector = new Vector();
    int start = 0;
    int pos = 0;
    while (pos > -1)
    {
      pos = input.indexOf(delimiter, start);
      if (pos >= start)
      {
        partsVector.addElement(input.substring(start, pos));
        start = pos + delimiter.length();
      }
    }
    partsVector.addElement(input.substring(start, input.length()));
    String[] result = new String[partsVector.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = ((String) partsVector.elementAt(i));
    return result;
  }

  // Base64 variant that pads with '*' instead of '='
  private static byte[] base64Encode(byte[] data)
  {
    // Null or empty input gives null. Every 3 bytes become 4 symbols; a final pair gives 3 symbols
    // plus one '*', and a final single byte gives 2 symbols plus "**". "AB" (65, 66) gives Q (65
    // >> 2 = 16), U ((65 << 4 & 0x30) | 66 >> 4 = 20), I (66 << 2 & 0x3C = 8) and '*', so "QUI*".
    if ((data == null) || (data.length == 0))
      return null;
    byte[] encoded = null;
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    int[] quantum = new int[3];
    try
    {
      int dataSize = data.length;
      int remainder = dataSize % 3;
      if (remainder != 0)
        dataSize += 3 - remainder;
      int bufferSize = 4 * dataSize / 3;
      ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
      boolean done = false;
      while (!done)
      {
        quantum[0] = bais.read();
        if (quantum[0] == -1)
          break;
        quantum[1] = bais.read();
        quantum[2] = bais.read();
        baos.write(base64Alphabet[(quantum[0] >> 2)]);
        if (quantum[1] != -1)
        {
          baos.write(base64Alphabet[((quantum[0] << 4 & 0x30) | quantum[1] >> 4)]);
          if (quantum[2] != -1)
          {
            baos.write(base64Alphabet[((quantum[1] << 2 & 0x3C) | quantum[2] >> 6)]);
            baos.write(base64Alphabet[(quantum[2] & 0x3F)]);
          }
          else
          {
            baos.write(base64Alphabet[(quantum[1] << 2 & 0x3C)]);
            baos.write((byte) 42);
            done = true;
          }
        }
        else
        {
          baos.write(base64Alphabet[(quantum[0] << 4 & 0x30)]);
          baos.write((byte) 42);
          baos.write((byte) 42);
          done = true;
        }
      }
      baos.flush();
      encoded = baos.toByteArray();
      bais.close();
      baos.close();
      return encoded;
    }
    catch (Exception e)
    {
    }
    return encoded;
  }

  /**
   * Skips whitespace, padding and unknown symbols, and stops at the end of input. Each group of 4
   * values yields 3 bytes, fewer values yield fewer. "QUI*" gives 16, 20, 8: 16 << 2 | 20 >> 4 =
   * 65, and 20 << 4 | 8 >> 2 = 322, written as its low byte 66, so "AB". Null or empty input gives
   * null.
   */
  private static byte[] base64Decode(byte[] data)
  {
    if (base64DecodeTable == null)
    {
      base64DecodeTable = new byte[127];
      for (int i = 0; i < base64DecodeTable.length; i++)
        base64DecodeTable[i] = -1;
      for (int i = 0; i < base64Alphabet.length; i++)
        base64DecodeTable[base64Alphabet[i]] = (byte) i;
      base64DecodeTable[' '] = -2;
      base64DecodeTable['\n'] = -2;
      base64DecodeTable['\r'] = -2;
      base64DecodeTable['\t'] = -2;
      base64DecodeTable['\f'] = -2;
      base64DecodeTable['='] = -3;
      base64DecodeTable['*'] = -3;
    }
    if ((data == null) || (data.length == 0))
      return null;
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    int dataSize = data.length;
    // The size only presizes the output stream, which grows as needed.
    int remainder = dataSize % 4;
    if (remainder != 0)
      dataSize += 4 - remainder;
    int bufferSize = 3 * dataSize / 4;
    ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
    try
    {
      int[] quantum = new int[4];
      boolean done = false;
      while (!done)
      {
        quantum[0] = readBase64Digit(bais);
        if (quantum[0] == -1)
          break;
        quantum[1] = readBase64Digit(bais);
        // A lone value cannot form a byte, so it ends decoding.
        if (quantum[1] == -1)
          break;
        quantum[2] = readBase64Digit(bais);
        quantum[3] = readBase64Digit(bais);
        baos.write(quantum[0] << 2 | quantum[1] >> 4);

        if (quantum[2] != -1)
        {
          baos.write(quantum[1] << 4 | quantum[2] >> 2);
          if (quantum[3] != -1)
          {
            baos.write(quantum[2] << 6 | quantum[3]);
          }
          else
            done = true;
        }
        else
          done = true;
      }
      baos.flush();
    }
    catch (Exception e)
    {
    }
    return baos.toByteArray();
  }

  // Returns the next base64 value, skipping characters that have none; -1 at the end
  private static int readBase64Digit(InputStream is)
  {
    int b;
    byte ch;
    do
    {
      try
      {
        b = is.read();
      }
      catch (Exception e)
      {
        b = -1;
      }
      if (b == -1)
        return -1;
    }
    while ((ch = base64DecodeTable[((byte) b)]) <= -1);
    return ch;
  }

  // Mirrors the bits of every byte and reverses the byte order
  private static byte[] reverseBits(byte[] data)
  {
    boolean[] bitFlags = new boolean[8];
    byte[] result = new byte[data.length];
    for (int i = 0; i < data.length; i++)
    {
      byte bitMask = 1;
      byte value = data[i];
      for (int j = 0; j < 8; j++)
      {
        if ((value & bitMask) == bitMask)
          bitFlags[j] = true;
        else
          bitFlags[j] = false;
        bitMask = (byte) (bitMask << 1);
      }
      byte reversed = 0;
      for (int j = 0; j < 8; j++)
      {
        if (bitFlags[j] == true)
        {
          reversed = (byte) (reversed | (byte) (1 << 7 - j));
        }
      }
      // The input {0x01, 0x02} mirrors to 0x80 and 0x40, which are stored in reverse order as
      // {0x40, 0x80}; a new array is returned and the input is left as it was.
      result[(data.length - 1 - i)] = reversed;
    }
    return result;
  }

  /**
   * Removes every '-' and keeps the last 17 characters, so "12-3456789012345678" gives
   * "23456789012345678"; fewer than 17 remaining characters make substring throw.
   */
  private static String extractImei(String imei)
  {
    String digits = "";
    int lastPos = 0;
    boolean loop = true;
    while (loop)
    {
      int sepPos = imei.indexOf("-", lastPos);
      if (sepPos == -1)
      {
        digits = new StringBuffer(String.valueOf(digits)).append(imei.substring(lastPos, imei.length())).toString();
        loop = false;
      }
      else
      {
        digits = new StringBuffer(String.valueOf(digits)).append(imei.substring(lastPos, sepPos)).toString();
        lastPos = sepPos + 1;
      }
    }
    digits = digits.substring(digits.length() - 17);
    return digits;
  }

  /**
   * The output buffer is sized before the padding is removed, so its tail stays zero. decodeUtf8
   * turns those zero bytes into NUL chars and trim strips them. A bad final block is ignored,
   * keeping whatever was already decrypted.
   */
  private final String decryptToString(byte[] passwordBytes, byte[] inputBytes)
  {
    byte[] interim = null;
    if (cipher == null)
      cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(createCipher()));
    cipher.init(false, new KeyParameter(passwordBytes));
    interim = new byte[cipher.getOutputSize(inputBytes.length)];

    int offset = cipher.processBytes(inputBytes, 0, inputBytes.length, interim, 0);
    try
    {
      cipher.doFinal(interim, offset);
    }
    catch (InvalidCipherTextException e)
    {
    }
    String output = decodeUtf8(interim);
    output = output.trim();
    return output;
  }

  /**
   * Builds a fresh cipher on each call, so no state from an earlier decrypt carries over. The
   * result is whole 16-byte blocks: 31 ASCII characters give 32 bytes, and 47 give 48.
   */
  private final byte[] encryptBytes(byte[] passwordBytes, String text)
  {
    byte[] plaintext = encodeUtf8(text.toCharArray());
    cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(createCipher()));

    cipher.getUnderlyingCipher().reset();
    cipher.init(true, new KeyParameter(passwordBytes));
    byte[] ciphertext = new byte[cipher.getOutputSize(plaintext.length)];

    int offset = cipher.processBytes(plaintext, 0, plaintext.length, ciphertext, 0);
    try
    {
      cipher.doFinal(ciphertext, offset);
    }
    catch (InvalidCipherTextException e)
    {
    }
    return ciphertext;
  }

  /**
   * AES block engine for both directions; the callers wrap it in CBC mode with padding.
   */
  private static BlockCipher createCipher()
  {
    return new AESEngine();
  }

  // Derives the 16-byte key from the IMEI, the app id and a config entry chosen by the last IMEI digit
  private byte[] buildKey()
  {
    String imeiDigits = extractImei(imei).trim();
    byte[] imeiBytes = stringToBytes(imeiDigits);
    byte[] segment1 = new byte[16];
    // Takes the first 16 of the 17 IMEI digits.
    System.arraycopy(imeiBytes, 0, segment1, 0, 16);
    segment1 = reverseBits(segment1);
    String appIdTrim = appId.trim();
    appIdTrim = replaceAll(appIdTrim, "_", "");
    byte[] appIdBytes = stringToBytes(appIdTrim);
    byte[] segment2 = new byte[8];
    // Takes the first 7 app-id bytes with underscores removed and copies the first byte into the
    // eighth. The 16-byte block is these 8 bytes followed by their bit-and-order reversal.
    System.arraycopy(appIdBytes, 0, segment2, 0, 7);
    segment2[7] = segment2[0];
    byte[] rev2 = reverseBits(segment2);
    byte[] combined = new byte[16];
    System.arraycopy(segment2, 0, combined, 0, 8);
    System.arraycopy(rev2, 0, combined, 8, 8);
    byte[] mixed = xorBytes(segment1, combined);
    SmsBillingClient self = this;
    String imeiText = extractImei(imei);
    long imeiValue = Long.parseLong(imeiText);
    // The last IMEI digit picks the config entry, so digit 7 gives entry 16; each of entries 9 to
    // 18 must therefore hold at least 16 characters.
    int remainder = (int) (imeiValue % 10L);

    String configKey;
    if ((remainder >= 0) && (remainder < 10))
      configKey = self.configLines[(remainder + 9)];
    else
      configKey = self.configLines[9];
    byte[] configBytes = stringToBytes(configKey);
    byte[] configSlice = new byte[16];
    System.arraycopy(configBytes, 0, configSlice, 0, 16);
    byte[] finalKey = xorBytes(configSlice, mixed);
    return finalKey;
  }

  /**
   * XORs two arrays of equal length; arrays of different lengths give null.
   */
  private static byte[] xorBytes(byte[] left, byte[] right)
  {
    byte[] result = new byte[left.length];
    if (right.length != left.length)
      return null;
    for (int i = 0; i < left.length; i++)
    {
      result[i] = (byte) (left[i] ^ right[i]);
    }
    return result;
  }

  /**
   * Sends each message as a text SMS to destination and counts every send in record 2. The
   * returned status is that of the last message. A security or I/O failure also shows the failure
   * screen.
   */
  private String sendSms(String[] messages, String destination)
  {
    String status = "smsfail";
    MessageConnection connection = null;

    for (int i = 0; i < messages.length; i++)
    {
      TextMessage message;
      try
      {
        connection = (MessageConnection) Connector.open(destination);
        message = (TextMessage) connection.newMessage("text");
        message.setAddress(destination);
        message.setPayloadText(messages[i]);
        connection.send(message);
        sentCount += 1;
        saveInt(sentCount, 2);
        if (connection != null)
        {
          try
          {
            connection.close();
          }
          catch (IOException e)
          {
          }
        }
        status = "smsok";
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        System.out.println("ArrayIndexOutOfBoundsException - smsSendMessage");
        status = "smsfail";
      }
      catch (SecurityException e)
      {
        status = "smsfail";
        showFailureScreen();
        e.printStackTrace();
      }
      catch (IOException e)
      {
        status = "smsfail";
        showFailureScreen();
        e.printStackTrace();
      }
      finally
      {
        if (connection != null)
          try
          {
            connection.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
      }
    }
    return status;
  }

  /**
   * Called by the messaging system when a push SMS arrives. Every message raises the count in
   * record 5. A binary payload is decrypted from characters 4 to 99 and a text payload whole, and
   * the text without underscores goes to processSmsReply. The final screen appears only when that
   * activates and this is the first message counted.
   */
  public final void notifyIncomingMessage(MessageConnection connection)
  {
    try
    {
      Message incoming = connection.receive();
      readIncomingCount();
      incomingCount += 1;
      int count = incomingCount;
      SmsBillingClient self = this;
      saveInt(count, 5);
      self.readIncomingCount();

      if (incoming instanceof BinaryMessage)
      {
        binaryMessage = ((BinaryMessage) incoming);
        byte[] data = binaryMessage.getPayloadData();
        data = base64Decode(data);
        try
        {
          incomingText = decryptBase64Text(bytesToString(binaryMessage.getPayloadData()).substring(4, 100));
        }
        catch (Exception err)
        {
          // A binary payload that cannot be decrypted cancels the retry timer and leaves
          // incomingText unchanged for the steps below.
          timer.cancel();
        }
      }
      else if ((incoming instanceof TextMessage))
      {
        textMessage = ((TextMessage) incoming);
        incomingText = decryptBase64Text(textMessage.getPayloadText());
      }
      incomingText = stripUnderscores(incomingText);
      if (this.processSmsReply() && (self.readIncomingCount() == 1))
      {
        self.showFinalScreen();
      }
    }
    catch (SecurityException e)
    {
      System.out.println("SecurityException in notifyIncomingMessage");
    }
    catch (Exception e)
    {
      String message = new StringBuffer("notifyIncomingMessage - Exception").append(e.getClass().getName()).append(":").append(e.getMessage()).toString();
      System.out.println(message);
    }
  }

  // Registers this object as listener on the push connections, preferring the active ones
  private boolean checkPushConnections()
  {
    boolean success = false;

    // listConnections(true) lists only connections with input waiting; when there are none, all
    // registered connections are opened instead. The result reflects the last connection tried,
    // which is the first in the list.
    pushConnections = PushRegistry.listConnections(true);
    if (pushConnections.length == 0)
    {
      pushConnections = PushRegistry.listConnections(false);
      for (int i = pushConnections.length - 1; i >= 0; i--)
      {
        try
        {
          MessageConnection connection = (MessageConnection) Connector.open(pushConnections[i]);
          connection.setMessageListener(this);
          connections.addElement(connection);
          success = true;
        }
        catch (SecurityException e)
        {
          success = false;
          System.out.println("SecurityException - checkPushConnection");
        }
        catch (IOException e)
        {
          String message = e.getMessage();
          // An "already in use" message counts as success; any other I/O error counts as failure.
          if (message.trim().toLowerCase().indexOf("already in use") > -1)
          {
            success = true;
            e.printStackTrace();
          }
          else
          {
            success = false;
            e.printStackTrace();
          }
        }
      }
    }
    else
    {
      for (int i = pushConnections.length - 1; i >= 0; i--)
      {
        try
        {
          MessageConnection connection = (MessageConnection) Connector.open(pushConnections[i]);
          connection.setMessageListener(this);
          connections.addElement(connection);
          success = true;
        }
        catch (SecurityException e)
        {
          success = false;
        }
        catch (IOException e)
        {
          success = true;
        }
      }
    }
    return success;
  }

  /**
   * Reads the whole body of the connection opened by run(), then closes both stream and
   * connection. With no connection, or after an error, it returns what was read so far, which may
   * be empty.
   */
  private static byte[] readHttpResponse()
  {
    System.out.println("httpReceiveConnection() - start");
    InputStream input = null;
    int nextByte = -1;
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    if (httpConnection != null)
    {
      System.out.println("read http response");
      try
      {
        input = httpConnection.openInputStream();
        if (input.available() != -1)
          while ((nextByte = input.read()) != -1)
            output.write(nextByte);
      }
      catch (IOException e)
      {
        System.out.println("read http response fail");
        e.printStackTrace();
      }
      finally
      {
        if (input != null)
          try
          {
            input.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
            System.out.println("close inputstream fail");
          }
        if (httpConnection != null)
          try
          {
            httpConnection.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
      }
    }
    return output.toByteArray();
  }

  /**
   * Converts one char per byte with sign extension, so byte 0x80 becomes char 0xFF80.
   * stringToBytes keeps the low 8 bits and so reverses this.
   */
  private static String bytesToString(byte[] data)
  {
    char[] chars = new char[data.length];
    for (int i = 0; i < data.length; i++)
    {
      chars[i] = (char) data[i];
    }
    return new String(chars);
  }

  private static byte[] stringToBytes(String text)
  {
    char[] chars = text.toCharArray();
    byte[] data = new byte[chars.length];
    for (int i = 0; i < chars.length; i++)
    {
      data[i] = (byte) chars[i];
    }
    return data;
  }

  /**
   * Replaces occurrences left to right and resumes after the inserted text, so a replacement that
   * contains the search text is not scanned again; ("a_b_", "_", "") gives "ab". The search text
   * must be non-empty.
   */
  private String replaceAll(String input, String search, String replacement)
  {
    int offset = 0;
    StringBuffer sb = new StringBuffer(input);
    int pos = input.indexOf(search, 0);
    while (pos > -1)
    {
      if (pos >= offset)
      {
        sb.delete(pos, pos + search.length());
        sb.insert(pos, replacement);
        offset = pos + replacement.length();
        input = sb.toString();
        pos = input.indexOf(search, offset);
      }
    }
    input = sb.toString();
    return input;
  }

  /**
   * One billing attempt, run on a thread started by the OK command of the SMS or confirm screen.
   * It updates the stored status and page count, then builds and sends the request over the chosen
   * transport. Finally it schedules a RetryTask after timeoutMs while retryCount is below 3, or
   * resets to idle.
   */
  public final void run()
  {
    SmsBillingClient self = this;
    int status = self.readStatus();
    switch (status)
    {
      case STATUS_SUBSCRIBE:
      {
        // Idle: marks the status as waiting and recomputes 20-unit pages from the unpaid amount,
        // rounding up. A price of 50 with 15 used gives 35 / 20 = 1 page with 15 left over, so 2.
        self.updateStatus(8002);
        self.subscribed = true;
        self.updateCounter(8101);
        self.readUsedAmount();
        self.pageCount = (self.price - self.usedAmount) / 20;
        int overflow = self.price - self.usedAmount - self.pageCount * 20;
        if (overflow > 0)
          self.pageCount += 1;
        self.updatePageCount(self.pageCount);
        self.remaining = self.price;
        break;
      }
      case 8002:
      {
        // Already waiting: once a positive used amount has reached the price, the status becomes
        // 8004, the timer is cancelled and nothing is sent.
        if ((self.usedAmount >= self.price) && (self.usedAmount > 0))
        {
          self.updateStatus(8004);
          self.timer.cancel();
          return;
        }
        self.readUsedAmount();
        self.remaining = (self.price - self.usedAmount);
        self.pageCount = (self.remaining / 20);
        self.updatePageCount(self.pageCount);
        int overflow = self.remaining - self.pageCount * 20;
        if (overflow > 0)
          self.pageCount += 1;
        self.updatePageCount(self.pageCount);
        break;
      }
      default:
        break;
    }
    // Returns the display to the host screen before the request goes out.
    self.display.setCurrent(self.parentScreen);
    String destination;
    switch (self.mode)
    {
      case MODE_HTTP:
        destination = "PUSH";
        break;
      case MODE_SMS:
        destination = new StringBuffer("sms://:").append(self.configLines[4]).toString();
        break;
      default:
        destination = "PUSH";
        break;
    }
    if (destination.equals("NOPUSH"))
    {
      self.updateStatus(STATUS_SUBSCRIBE);
      self.subscribed = false;
      return;
    }
    String[] messages = self.buildMessages(destination);
    switch (self.mode)
    {
      case MODE_HTTP:
      {
        System.out.println("httpPublishInboundConnection() - start");
        String url = new StringBuffer("http://padev.billing.example/smspa2/pa_request2.jsp?").append(messages[0]).toString();
        OutputStream output = null;
        try
        {
          if (!url.startsWith("http://"))
          {
            url = new StringBuffer("http://").append(url).toString();
          }
          // The output stream is opened and closed without writing, since the request travels in
          // the query string; readHttpResponse then reads the reply from the same connection.
          httpConnection = (HttpConnection) Connector.open(url);
          output = httpConnection.openOutputStream();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        finally
        {
          if (output != null)
            try
            {
              output.close();
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }
        }
        byte[] responseData = readHttpResponse();
        String text = bytesToString(responseData);
        String[] lines = split(text, "\n");
        // Each line containing <AKEY> has both tags removed and is decrypted. A value that fails
        // to decrypt is passed on as it is, and a reply that activates shows the final screen.
        for (int i = 0; i < lines.length; i++)
        {
          if (lines[i].indexOf("<AKEY>") != -1)
          {
            String key = self.replaceAll(lines[i], "<AKEY>", "");
            key = self.replaceAll(key, "</AKEY>", "");
            try
            {
              self.incomingText = self.decryptBase64Text(key);
              self.incomingText = self.stripUnderscores(self.incomingText);
            }
            catch (Exception localException1)
            {
              self.incomingText = key;
            }
            if (self.processSmsReply())
              self.showFinalScreen();
          }
        }
        break;
      }
      case MODE_SMS:
      {
        String result = self.sendSms(messages, self.smsDestination);
        // A failed send resets the status to idle and shows the failure screen, and no retry is
        // scheduled.
        if (!result.equals("smsok"))
        {
          self.updateStatus(STATUS_SUBSCRIBE);
          self.subscribed = false;
          self.showFailureScreen();
          return;
        }
        self.updateStatus(8002);
        self.readLastTime();
        // Starts a new window when the last one has expired: the sent count in record 2 is reset
        // to 0 and read back, and the current time becomes the stored last time.
        if (System.currentTimeMillis() > self.lastTime + self.timeoutMs)
        {
          self.sentCount = 0;
          self.saveInt(self.sentCount, 2);
          byte[] loaded = self.loadRecord(2);
          self.sentCount = Integer.parseInt(decodeUtf8(loaded));
          self.lastTime = System.currentTimeMillis();
          self.updateLastTime(self.lastTime);
        }
        break;
      }
      default:
        break;
    }
    started = true;
    // A new Timer is made for each attempt, and RetryTask, given this client, runs once after
    // timeoutMs. When retryCount has reached 3, it is zeroed and the status goes back to idle
    // instead.
    self.timer = new Timer();
    self.timerTask = new RetryTask(self);
    if (self.retryCount < 3)
    {
      self.timer.schedule(self.timerTask, self.timeoutMs);
      return;
    }
    self.retryCount = 0;
    self.updateStatus(STATUS_SUBSCRIBE);
    self.subscribed = false;
    self.timer.cancel();
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (currentScreenId.equals(mainMenuScreen[0]))
    {
      List list = (List) display.getCurrent();
      // Main menu: item 0 opens the screen for the current status, item 1 shows whether the app is
      // activated, and item 2 asks the platform to open the URL in entry 7.
      switch (list.getSelectedIndex())
      {
        case 0:
          showCurrentScreen();
          return;
        case 1:
        {
          if (parentScreen != null)
          {
            Form form = new Form(statusScreen[1]);
            boolean activated = isActivated();
            String status;
            if (activated)
              status = "Activated";
            else
              status = "Not activated";
            String info = fillPlaceholders(statusScreen[2]);
            info = new StringBuffer(String.valueOf(info)).append(":").append(status).toString();
            form.append(new StringItem("", fillPlaceholders(info)));
            form.addCommand(closeCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
            currentScreenId = statusScreen[0];
          }
          break;
        }
        case 2:
        {
          String url = configLines[7];
          try
          {
            midlet.platformRequest(url);
          }
          catch (ConnectionNotFoundException e)
          {
            return;
          }
          catch (Exception e)
          {
          }
          break;
        }
        default:
          break;
      }
    }
    else if (currentScreenId.equals(subscribeScreen[0]))
    {
      // Retry stores 8101 in the counter record, which lets showCurrentScreen move past the
      // subscribe screen.
      if (command.getLabel().equals(retryLabel))
      {
        updateCounter(8101);
        showCurrentScreen();
      }
      else if (command.getLabel().equals(closeLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(waitScreen[0]))
    {
      if (command.getLabel().equals(closeLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(expiredScreen[0]))
    {
      if (command.getLabel().equals(closeLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(activateScreen[0]))
    {
      if (command.getLabel().equals(okLabel))
      {
        // Protocol 2.1 takes the checkbox state as the flag sent with the request.
        if (configLines[21].equals("2.1"))
          flagSuffix = anySelected();
        showNoticeScreen(smsScreen);
      }
      else if (command.getLabel().equals(cancelLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(noticeScreen[0]))
    {
      if (command.getLabel().equals(okLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(reminderScreen[0]))
    {
      if (command.getLabel().equals(okLabel))
      {
        display.setCurrent(parentScreen);
      }
      else if (command.getLabel().equals(cancelLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(helpScreen[0]))
    {
      if (command.getLabel().equals(closeLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(retryScreen[0]))
    {
      if (command.getLabel().equals(closeLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(infoScreen[0]))
    {
      if (command.getLabel().equals(closeLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(statusScreen[0]))
    {
      if (command.getLabel().equals(closeLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(failureScreen[0]))
    {
      if (command.getLabel().equals(closeLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(aboutScreen[0]))
    {
      if (command.getLabel().equals(closeLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(confirmScreen[0]))
    {
      if (command.getLabel().equals(okLabel))
      {
        // run() does network I/O, so it runs on its own thread instead of the thread that delivers
        // commands.
        synchronized (lock)
        {
          Thread thread = new Thread(this);
          thread.start();
        }
        display.setCurrent(parentScreen);
      }
      else if (command.getLabel().equals(cancelLabel))
      {
        // Cancel shows the retry screen, which also resets the status to idle.
        showRetryScreen();
      }
    }
    else if (currentScreenId.equals(pendingScreen[0]))
    {
      if (command.getLabel().equals(okLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(smsScreen[0]))
    {
      if (command.getLabel().equals(okLabel))
      {
        synchronized (lock)
        {
          Thread thread = new Thread(this);
          thread.start();
        }
      }
    }
    else if (currentScreenId.equals(successScreen[0]))
    {
      if (command.getLabel().equals(okLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(alertScreen[0]))
    {
      if (command.getLabel().equals(okLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(codeScreen[0]))
    {
      if (command.getLabel().equals(okLabel))
      {
        verifyAndActivate();
      }
      else if (command.getLabel().equals(cancelLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(productListScreen[0]))
    {
      if (command.getLabel().equals(okLabel))
      {
        List list = (List) display.getCurrent();
        int selected = list.getSelectedIndex();
        // Each product row names its payment method: BYPOINTCARD asks for a card number, BYSMS
        // enters the status-driven flow, and BYCODE asks for an activation code.
        if (productRows[selected][1].equals("BYPOINTCARD"))
        {
          String[] screen = inputScreen;
          if (parentScreen != null)
          {
            Form form = new Form(screen[1]);
            StringItem message = new StringItem("", fillPlaceholders(screen[2]));
            String label = "";
            String initialValue = "";
            if ((screen.length >= 4) && (!screen[3].equals(" ")))
              label = screen[3];
            if ((screen.length >= 5) && (!screen[4].equals(" ")))
              initialValue = screen[4];
            if (!savedInput.equals(""))
              initialValue = savedInput;
            // The field holds at most 15 characters, the card-number length that buildMessages
            // accepts, and is prefilled with the last value entered.
            textField = new TextField(label, initialValue, 15, TextField.ANY);
            choiceGroup = new ChoiceGroup("", Choice.MULTIPLE);
            choiceGroup.append(screen[5], null);
            boolean[] flags = { true };
            choiceGroup.setSelectedFlags(flags);
            form.append(message);
            form.append(textField);
            form.append(choiceGroup);
            form.addCommand(okCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
            currentScreenId = screen[0];
          }
        }
        else if (productRows[selected][1].equals("BYSMS"))
        {
          showCurrentScreen();
        }
        else if (productRows[selected][1].equals("BYCODE"))
        {
          showInputScreen(codeScreen);
        }
      }
      else if (command.getLabel().equals(cancelLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(finalScreen[0]))
    {
      if (command.getLabel().equals(quitLabel))
      {
        if (exitAllowed)
        {
          midlet.notifyDestroyed();
        }
      }
    }
    else if (currentScreenId.equals(purchaseDoneScreen[0]))
    {
      if (command.getLabel().equals(sendLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(codeScreen[0]))
    {
      if (command.getLabel().equals(okLabel))
      {
        verifyAndActivate();
      }
      else if (command.getLabel().equals(cancelLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if (currentScreenId.equals(inputScreen[0]))
    {
      if (command.getLabel().equals(okLabel))
      {
        String id = readInputField();
        // An empty entry becomes 15 zeros, which has the required length and so goes on; an entry
        // of any other length shows the end screen.
        if ((id == null) || (id.equals("")))
          id = "000000000000000";
        cardNumber = id;
        flagSuffix = anySelected();
        int length = cardNumber.length();
        boolean valid = false;
        if (length == 15)
          valid = true;
        if (valid)
          showCurrentScreen();
        else
          showNoticeScreen(endScreen);
      }
      else if (command.getLabel().equals(cancelLabel))
      {
        display.setCurrent(parentScreen);
      }
    }
    else if ((currentScreenId.equals(endScreen[0])) && (command.getLabel().equals(okLabel)))
      display.setCurrent(parentScreen);
  }

  /**
   * Returns "Y" if any box in the latest choiceGroup is checked and "N" otherwise; a form holding
   * choiceGroup must have been shown first.
   */
  private static String anySelected()
  {
    String result = "N";
    selectedFlags = new boolean[choiceGroup.size()];
    choiceGroup.getSelectedFlags(selectedFlags);
    for (int i = 0; i < choiceGroup.size(); i++)
    {
      if (selectedFlags[i])
        result = "Y";
    }
    return result;
  }

  /**
   * Fills %productName%, %productPrice%, %hotline% and %url% from the config and the price. It
   * also turns the two characters backslash and n into a line break, so one resource line can hold
   * a multi-line body.
   */
  private String fillPlaceholders(String template)
  {
    template = replaceAll(template, "%productName%", configLines[8]);
    template = replaceAll(template, "%productPrice%", new StringBuffer().append(price).toString());
    template = replaceAll(template, "%hotline%", hotline);
    template = replaceAll(template, "%url%", configLines[7]);
    template = replaceAll(template, "\\n", "\n");
    return template;
  }

  /**
   * First, once the current time passes lastTime + timeoutMs, the status returns to idle and a new
   * window starts. For idle, the subscribe screen appears until the counter holds 8101, then the
   * activate screen while not activated, then the wait or notice screen depending on subscribed.
   * 8002 shows the wait ticker, 8003 the expired form and 8004 the notice ticker.
   */
  private void showCurrentScreen()
  {
    lastTime = readLastTime();
    if (System.currentTimeMillis() > lastTime + timeoutMs)
    {
      updateStatus(STATUS_SUBSCRIBE);
      subscribed = false;
      lastTime = updateLastTime(System.currentTimeMillis());
    }
    if (parentScreen != null)
      switch (readStatus())
      {
        case STATUS_SUBSCRIBE:
          if (readCounter() != 8101)
          {
            Form form = new Form(subscribeScreen[1]);
            String body = fillPlaceholders(subscribeScreen[2]);
            form.append(new StringItem("", body));
            form.addCommand(retryCommand);
            form.addCommand(closeCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
            currentScreenId = subscribeScreen[0];
          }
          else if (!isActivated())
          {
            Form form = new Form(activateScreen[1]);
            String body = fillPlaceholders(activateScreen[2]);
            form.append(new StringItem("", body));
            if (configLines[21].equals("2.1"))
            {
              // Protocol 2.1 adds a pre-checked box whose state becomes the flag when OK is
              // chosen.
              choiceGroup = new ChoiceGroup("", Choice.MULTIPLE);
              choiceGroup.append(activateScreen[5], null);
              boolean[] flags = { true };
              choiceGroup.setSelectedFlags(flags);
              form.append(choiceGroup);
            }
            form.addCommand(okCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
            currentScreenId = activateScreen[0];
          }
          else
          {
            if (subscribed)
            {

              Form form = new Form(null);
              Ticker ticker = new Ticker(waitScreen[1]);
              form.setTicker(ticker);
              String body = fillPlaceholders(waitScreen[2]);
              form.append(new StringItem("", body));
              form.addCommand(closeCommand);
              form.setCommandListener(this);
              display.setCurrent(form);
              currentScreenId = waitScreen[0];
            }
            else
            {

              Form form = new Form(noticeScreen[1]);
              String body = fillPlaceholders(noticeScreen[2]);
              form.append(new StringItem("", body));
              form.addCommand(okCommand);
              form.setCommandListener(this);
              display.setCurrent(form);
              currentScreenId = noticeScreen[0];
            }
          }
          break;
        case 8002:

          Form form = new Form(null);
          Ticker ticker = new Ticker(waitScreen[1]);
          form.setTicker(ticker);
          String body = fillPlaceholders(waitScreen[2]);
          form.append(new StringItem("", body));
          form.addCommand(closeCommand);
          form.setCommandListener(this);
          display.setCurrent(form);
          currentScreenId = waitScreen[0];
          break;
        case 8003:

          form = new Form(expiredScreen[1]);
          body = fillPlaceholders(expiredScreen[2]);
          form.append(new StringItem("", body));
          form.addCommand(closeCommand);
          form.setCommandListener(this);
          display.setCurrent(form);
          currentScreenId = expiredScreen[0];
          break;
        case 8004:

          form = new Form(null);
          ticker = new Ticker(noticeScreen[1]);
          form.setTicker(ticker);
          body = fillPlaceholders(noticeScreen[2]);
          form.append(new StringItem("", body));
          form.addCommand(okCommand);
          form.setCommandListener(this);
          display.setCurrent(form);
          currentScreenId = noticeScreen[0];
          break;
        default:
          break;
      }
  }

  /**
   * Besides showing the form, clears retryCount and returns the status to idle, even when no
   * parent screen is set.
   */
  private void showRetryScreen()
  {
    if (parentScreen != null)
    {
      Form form = new Form(retryScreen[1]);
      String body = fillPlaceholders(retryScreen[2]);
      form.append(new StringItem("", body));
      form.addCommand(closeCommand);
      form.setCommandListener(this);
      display.setCurrent(form);
      currentScreenId = retryScreen[0];
    }
    retryCount = 0;
    updateStatus(STATUS_SUBSCRIBE);
    subscribed = false;
  }

  private void showFailureScreen()
  {
    if (parentScreen != null)
    {
      Form form = new Form(failureScreen[1]);
      String body = fillPlaceholders(failureScreen[2]);
      form.append(new StringItem("", body));
      form.addCommand(closeCommand);
      form.setCommandListener(this);
      display.setCurrent(form);
      currentScreenId = failureScreen[0];
    }
  }

  private void showNoticeScreen(String[] screen)
  {
    if (parentScreen != null)
    {
      Form form = new Form(screen[1]);
      String body = fillPlaceholders(screen[2]);
      form.append(new StringItem("", body));
      form.addCommand(okCommand);
      form.setCommandListener(this);
      display.setCurrent(form);
      currentScreenId = screen[0];
    }
  }

  private void showInputScreen(String[] screen)
  {
    if (parentScreen != null)
    {
      Form form = new Form(screen[1]);
      StringItem message = new StringItem("", screen[2]);
      StringItem imeiItem = new StringItem("", extractImei(imei));
      StringItem appIdItem = new StringItem("", configLines[0]);
      String label = "";
      String defaultText = "";
      if ((screen.length >= 4) && (!screen[3].equals(" ")))
        label = screen[3];
      if ((screen.length >= 5) && (!screen[4].equals(" ")))
        defaultText = screen[4];
      textField = new TextField(label, defaultText, 100, TextField.ANY);
      form.append(message);
      form.append(imeiItem);
      form.append(appIdItem);
      form.append(textField);
      form.addCommand(okCommand);
      form.addCommand(cancelCommand);
      form.setCommandListener(this);
      display.setCurrent(form);
      currentScreenId = screen[0];
    }
  }

  /**
   * Marks the purchase as done by setting status 8004 and clearing retryCount; the form offers
   * only the exit command.
   */
  private void showFinalScreen()
  {
    if (parentScreen != null)
    {
      String[] screen = finalScreen;
      if (parentScreen != null)
      {
        Form form = new Form(screen[1]);

        String body = fillPlaceholders(screen[2]);
        form.append(new StringItem("", body));
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
        currentScreenId = screen[0];
      }
    }
    retryCount = 0;
    updateStatus(8004);
    subscribed = false;
  }

  // Checks the entered code against one derived from the IMEI, the app id and today's date
  private void verifyAndActivate()
  {
    String enteredCode = readInputField();
    if (enteredCode != null)
    {
      String providedCode = enteredCode;
      SmsBillingClient self = this;
      boolean valid = true;
      SmsBillingClient external = this;
      String idText = extractImei(self.imei);
      byte[] idBytes = encodeUtf8(idText.toCharArray());
      byte[] appIdBytes = encodeUtf8(external.configLines[0].toCharArray());
      byte[] maskedId = new byte[appIdBytes.length];
      // The IMEI bytes are cut to the app-id length of 8, so only the first 8 IMEI digits take
      // part.
      System.arraycopy(idBytes, 0, maskedId, 0, appIdBytes.length);
      long now = System.currentTimeMillis();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(now));
      // Calendar fields 1, 2 and 5 are the year, the zero-based month and the day of month. Their
      // sum plus six zeros, cut to 8 bytes, is the date part, so a sum of 2040 gives "20400000".
      int sum = calendar.get(1) + calendar.get(2) + calendar.get(5);
      String datePart = new StringBuffer(String.valueOf(sum)).append("000000").toString();
      byte[] xoredAppId = xorBytes(appIdBytes, maskedId);
      byte[] dateBytes = datePart.getBytes();
      byte[] paddedDate = new byte[xoredAppId.length];
      System.arraycopy(dateBytes, 0, paddedDate, 0, paddedDate.length);
      byte[] combined = xorBytes(xoredAppId, paddedDate);
      // The expected code is the app id XOR the IMEI prefix XOR the date part, encoded with
      // base64Encode. Its 8 bytes give 11 symbols plus one '*', and the code matches only on the
      // day its date sum was taken.
      byte[] encodedCombined = base64Encode(combined);
      String combinedText = decodeUtf8(encodedCombined);
      if (combinedText.equals(providedCode))
      {
        // A matching code goes through the normal reply path as "<imei>;;;0000": the empty command
        // activates, and the amount 0 leaves the used amount as it was.
        self.incomingText = new StringBuffer().append(extractImei(self.imei)).append(";;;0000").toString();
        self.processSmsReply();
      }
      else
      {
        valid = false;
      }
      if (valid)
      {
        showFinalScreen();
        return;
      }
      // A wrong code shows the purchase-done form with the send command and resets the status to
      // idle.
      SmsBillingClient selfAlias = this;
      if (parentScreen != null)
      {
        String[] screen = selfAlias.purchaseDoneScreen;
        SmsBillingClient selfCopy = selfAlias;
        if (selfAlias.parentScreen != null)
        {
          Form form = new Form(screen[1]);

          String body = selfCopy.fillPlaceholders(screen[2]);
          form.append(new StringItem("", body));
          form.addCommand(selfCopy.sendCommand);
          form.setCommandListener(selfCopy);
          selfCopy.display.setCurrent(form);
          selfCopy.currentScreenId = screen[0];
        }
      }
      selfAlias.retryCount = 0;
      selfAlias.updateStatus(8001);
      selfAlias.subscribed = false;
    }
  }

  /**
   * Returns the text of the latest input field, or null when none has been shown, and remembers
   * the text for prefilling.
   */
  private static String readInputField()
  {
    String value = null;
    if (textField != null)
    {
      value = textField.getString();
      savedInput = value;
    }
    return value;
  }

  // Rotates the digits by the chosen shift and maps each digit to a letter of the chosen table
  private static String remapDigits(String input, int offset)
  {
    String result = "";
    char[] reversed = null;
    // Only rows 0 to 8 are chosen; a shift of 9 or a negative offset falls back to row 1.
    int shift = offset % 10;
    if ((shift >= 9) || (shift < 0))
      shift = 1;
    char[] selectedMap = digitMaps[shift];
    for (int i = 0; i < selectedMap.length - 1; i++)
    {
      for (int j = i + 1; j < selectedMap.length; j++)
      {
        if (i == j)
        {
          shift = 0;
          selectedMap = digitMaps[0];
        }
      }
    }
    char[] chars = input.toCharArray();
    reversed = new char[chars.length];
    // The first shift characters go to the end in reverse order and the rest move left, so "12345"
    // with shift 2 gives "34521".
    for (int i = 0; i < shift; i++)
    {
      reversed[(chars.length - (i + 1))] = chars[i];
    }
    for (int i = shift; i < chars.length; i++)
    {
      reversed[(i - shift)] = chars[i];
    }
    char[] rotated = reversed;
    for (int i = 0; i < rotated.length; i++)
    {
      // Each character must be a digit, since it is the column index into the chosen row.
      int digit = Integer.parseInt(new StringBuffer().append(rotated[i]).toString());
      char mapped = selectedMap[digit];
      result = new StringBuffer(String.valueOf(result)).append(mapped).toString();
    }
    return result;
  }

  public final void showProductList()
  {
    if (pendingPurchase)
      showNoticeScreen(pendingScreen);
    else if (configLines[21].equals("2.0"))
      showCurrentScreen();
    else
    {
      String[] screen = productListScreen;
      if (parentScreen != null)
      {
        List list = new List(screen[1], List.IMPLICIT);
        // productRows follows the list order, so the selected index in commandAction finds the
        // right method.
        productRows = new String[screen.length - 2][2];
        for (int i = 2; (i < screen.length) && ((!configLines[21].equals("2.0")) || (i <= 2)); i++)
        {
          productRows[(i - 2)] = split(screen[i], ":");
          list.append(productRows[(i - 2)][0], null);
        }
        list.setSelectCommand(null);
        list.addCommand(okCommand);
        list.addCommand(cancelCommand);
        list.setCommandListener(this);
        display.setCurrent(list);
        currentScreenId = screen[0];
      }
    }
  }

  public final void showMainMenu()
  {
    String[] screen = mainMenuScreen;
    if (parentScreen != null)
    {
      List list = new List(screen[1], List.IMPLICIT);
      for (int i = 2; i < screen.length; i++)
        list.append(screen[i], null);
      list.setSelectCommand(null);
      list.addCommand(okCommand);
      list.setCommandListener(this);
      display.setCurrent(list);
      currentScreenId = screen[0];
    }
  }

  /**
   * Package-visible accessor for the timer of the current attempt.
   */
  static Timer getTimer(SmsBillingClient client)
  {
    return client.timer;
  }

  /**
   * Package-visible way to show the retry screen, which also resets the status to idle.
   */
  static void showRetry(SmsBillingClient client)
  {
    client.showRetryScreen();
  }

  /**
   * Shows the confirmation form; its OK starts another attempt through run(), and its cancel shows
   * the retry screen.
   */
  static void showConfirm(SmsBillingClient client)
  {
    if (client.parentScreen != null)
    {
      Form form = new Form(client.confirmScreen[1]);
      form.append(new StringItem("", client.fillPlaceholders(client.confirmScreen[2])));
      form.addCommand(client.okCommand);
      form.addCommand(client.cancelCommand);
      form.setCommandListener(client);
      client.display.setCurrent(form);
      client.currentScreenId = client.confirmScreen[0];
    }
  }
}
