import java.util.TimerTask;

// Fires timeoutMs after a purchase was sent: asks to send again, and after three tries gives up
public class RetryTask extends TimerTask
{
  private SmsBillingClient client;

  public RetryTask(SmsBillingClient client)
  {
    this.client = client;
  }

  public void run()
  {
    if (client.isActivated())
      return;
    // Cancelling the whole timer stops further runs of this task for this send.
    SmsBillingClient.getTimer(client).cancel();
    client.retryCount += 1;
    // The first two timeouts ask again; the third gives up.
    if (client.retryCount < 3)
      SmsBillingClient.showConfirm(client);
    else
      SmsBillingClient.showRetry(client);
  }
}
