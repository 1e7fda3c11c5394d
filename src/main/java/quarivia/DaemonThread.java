/*
 * Keeps a thread named daemonthread sleeping in one-second steps with no exit condition. Only an
 * exception ends the loop, and it is then logged at level 1 with its stack trace.
 */
package quarivia;

public class DaemonThread extends Thread
{
  QuariVia form = null;
  PhoneCore engine = null;

  @Override
  public void run()
  {
    try
    {
      this.setName("daemonthread");

      while (true)
      {
        Thread.sleep(1000L);
      }
    } catch (Throwable err)
    {
      try
      {
      	if (err != null)
      	{
      		PhoneCore.logMessage(1, "ERROR, daemon thread exception " + err.getMessage());       	
      	}
      	else
      	{
      		PhoneCore.logMessage(1, "ERROR, daemon thread exception");
      	}
        err.printStackTrace();
      } catch (Throwable ignored)
      {
      }
    }
  }
}
