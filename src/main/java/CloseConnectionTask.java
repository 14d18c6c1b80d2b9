/*
 * A timer task that, unless PlatformBridge is already closing, flags a close request, closes the
 * shared connection and releases ZombieCanvas resources, whether or not the close throws.
 */
import java.util.TimerTask;

import javax.microedition.io.Connection;

final class CloseConnectionTask extends TimerTask
{
  public final void run()
  {
    if (!PlatformBridge.closing) {
      try
      {
        PlatformBridge.closeRequested = true;
        ((Connection)PlatformBridge.connection).close();
        ZombieCanvas.releaseResources();
      }
      catch (Exception localException)
      {
        new StringBuffer().append("PaySMS.buy: Failed to close connection in timer. Exception: ").append(localException.toString());
        
        ZombieCanvas.releaseResources();
      }
    }
  }
}
