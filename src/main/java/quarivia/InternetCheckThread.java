/*
 * Runs repeated connectivity checks for the engine until requestStop is called or engine.stopped
 * is set. After a start delay it calls engine.tryCheck(true); each round then runs
 * engine.doInetCheck and waits up to ten periods of longtime. A round ends early when a network
 * state change or a successful tryCheck calls for another check. waitFor sleeps in 200 ms slices,
 * so a stop or engine.wakeRequested is noticed within one slice.
 */
package quarivia;

public class InternetCheckThread extends Thread
{
    PhoneCore engine = null;
    boolean forced = false;
    /**
     * Volatile, so a requestStop from another thread is seen by the sleeping loop.
     */
    volatile boolean stopRequested = false;
    /**
     * Holds the last doInetCheck result, or -1 before the first check; a value of 2 turns on the
     * 8-second freshness rules.
     */
    int checkState = -1;

	public InternetCheckThread(PhoneCore engine) { this.engine = engine; }

	public InternetCheckThread(PhoneCore engine, boolean forceCheck) { this.engine = engine; this.forced = forceCheck; }

	public void requestStop()        
    {
        try { 
            this.stopRequested = true; 
        } 
        catch (Throwable err2) {}
    }

	/**
	 * Returns true after the full wait or on engine.wakeRequested, which it clears; returns false
	 * on a stop or an exception. For example, 8000 ms gives 40 slices, while a wait under 200 ms
	 * gives none and returns true at once.
	 */
	boolean waitFor(long millis)
	{
        try 
        {
        	if (this.stopRequested || this.engine == null || this.engine.stopped) return false;

        	boolean passed = true;

        	long count = (millis / 200L);

        	for (int ii = 0; ii < count; ii++) 
            {
                sleep(200L);

        		if (this.engine.wakeRequested) {
                    this.engine.wakeRequested = false;
        		    passed = true;
                break;
                }

                if (this.stopRequested || this.engine == null || this.engine.stopped) {
                    passed = false;
                break;
                }
            }

        	return passed;
        } 
        catch (Throwable err) 
        {
        	return false;
        }
	}

	/**
	 * Within 8 s of engine.lastCheckTime while checkState is 2, no check is due; a lastCheckTime
	 * in the future does not block.
	 */
	boolean canCheck()
	{
        if (this.checkState == 2 && this.engine.lastCheckTime != 0L)          
        {
            if ((PhoneCore.now() - this.engine.lastCheckTime < 8000L) && (PhoneCore.now() - this.engine.lastCheckTime >= 0L)) return false;  
        }

        if (!this.engine.registered) return false;

        if (this.engine.isBusy()) return false;

        if ((this.engine.inCall()) && (checkState == 2)) return false;       
                    
        return true;
 	}

    @Override
    public void run() 
    {
        try 
		{
			this.engine.setStage("inetcheck");
            this.engine.setStage("inetcheck1");

            this.stopRequested = false;
            long longtime = 8000L;

			if (this.engine.useLongDelay) 
			{
				// With useLongDelay, the period is a random value between 5000 and 17000 ms and
				// the first wait is between 200 and 10000 ms.
				longtime = this.engine.randomInt(5000, 17000);

                waitFor(this.engine.randomInt(200, 10000));  
			} 
			else 
			{
                waitFor(3000L);             
			}            

            int retry = 0;
            int prevState = -1;

            this.engine.tryCheck(true);
        
            while (!this.stopRequested && !this.engine.stopped) 
			{
				if (this.engine.registered)
                {
                    boolean skipCheck = false;

                    // a recent check is still fresh: skip the new one if the engine allows it
                    if ((retry == 0) && (this.checkState == 2) && (this.engine.lastCheckTime != 0L))  
                    {
                        if ((PhoneCore.now() - this.engine.lastCheckTime < 8000L) && (PhoneCore.now() - this.engine.lastCheckTime >= 0L))
                        {     
                            if (this.engine.canRetry()) skipCheck = true;    
						}
                    }

                    // A forced thread, or a retry after a successful tryCheck, passes true as the
                    // second argument.
                    if (!skipCheck) this.checkState = this.engine.doInetCheck(false, (this.forced) || (retry != 0));
                }

                retry = 0;

                for (int ii = 0; ii < 10; ii++) 
				{
					if (!waitFor(longtime)) break;

					// While the engine is busy, a further wait of ten periods is added.
					if (this.engine.isBusy()) if (!waitFor(longtime * 10L)) break;

                    // A netState of 1 or 2 is moved to 3; unless checkState is 1, this also ends
                    // the wait so a new check runs at once.
                    if ((this.engine.netState > 0) && (this.engine.netState < 3)) 
					{
                        this.engine.netState = 3;
						if (this.checkState != 1) break;
					}

                    boolean flag = canCheck();

					if (flag) 
					{
                        flag = this.engine.tryCheck(false);

						if (flag) {
                            // Makes the next round skip the freshness test and pass true to
                            // doInetCheck.
                            retry = 1;
						break;
						}
					}
				}
			}

		} 
		catch (Throwable err) {}
	}
}
