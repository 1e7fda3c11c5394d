/*
 * When run, it raises form.modulestatus to at least 8, sets QuariVia.stopfromapi to 2 and calls
 * form.DoStop(1); any error is swallowed.
 */
package quarivia;

public class ShutdownHookThread extends Thread
{
   QuariVia form = null;

   public ShutdownHookThread(QuariVia form)
   {
      this.form = form;
   }

   @Override
   public void run()
   {
      try
      {
         PhoneCore.logEvent("ShutDownHook");
         this.setName("ShutDownHook");

         if (this.form.modulestatus < 8)
         {
            this.form.modulestatus = 8;
         }

         QuariVia.stopfromapi = 2;
         this.form.DoStop(1);
      } catch (Throwable err)
      {
      }
   }
}
