/*
 * Runs a background thread that keeps calling the PhoneCore's low, high or normal priority setter
 * to match its current mode until requestStop is called. The loop polls the mode without sleeping
 * and calls a setter only when the mode differs from the last one applied. The loop ends only on a
 * stop request or an exception. After that the thread marks itself finished. Without a stop
 * request it switches to low and waits up to 12 s (120 × 100 ms) for one.
 */
package quarivia;

public class StatusThread extends Thread {

  PhoneCore logger=null;

  volatile boolean stopRequested=false;
  boolean finished=false;

  /**
   * Classes 1 and below log whenever a logger exists, others only up to logLevel; the tag is added
   * for class 2 and up, or for any class when logLevel exceeds 5.
   */
  void logMessage(int aLogClass, String aMessage) {
    if ((logger!=null)&&
    ((aLogClass<=1)||(aLogClass<=logger.logLevel))) {
      if ((aLogClass>=2)||(logger.logLevel>5))
        logger.log(aLogClass,aMessage+" [ThreadTemplate]");
      else logger.log(aLogClass,aMessage);
    }
  }

  public StatusThread(PhoneCore aLogger) {
    this.logger=aLogger;
  }

  /**
   * start() throws if the thread was already started; that is caught and logged, and the thread is
   * then marked finished and false returned.
   */
  boolean tryStart() {
    boolean result=false;
    try {
      // not started yet: start it
      if (!result) {
        start();
        result=true;
      }
    }catch (Throwable e) {
      logger.logException(3,"ThreadTemplate.Init",e);
    }
    if (!result) markFinished();return result;
  }

  void requestStop() {
    stopRequested=true;
  };

  void markFinished() {
    if (finished) return;
    finished=true;
  };

  public void run() {
    // 0 means nothing applied yet, 1 low, 2 normal, 3 high; so the first pass always applies one
    // setter.
    int lastState=0;
    try {
      if (logger!=null) logger.setStage("ThreadTemplate");
      else PhoneCore.onThreadStartStatic("ThreadTemplate");
      // logger is dereferenced here even when it was null above, so a null logger ends the run
      // in the catch, before the loop.
      logger.setNormalPriority("ThreadTemplate1");
      while (!stopRequested) {
        if ((lastState!=1)&&(logger.isLowPriorityMode())) {
          lastState=1;
          logger.setLowPriority("ThreadTemplate2");
        }
        else
        if ((lastState!=3)&&(logger.isHighPriorityMode())) {
          lastState=3;
          logger.setHighPriority("ThreadTemplate3");
        }
        else
        if ((lastState!=2)&&(!logger.isHighPriorityMode())&&  (!logger.isLowPriorityMode())) {
          lastState=2;
          logger.setNormalPriority("ThreadTemplate4");
        }
      }
    }catch (Throwable e) {
      if (logger!=null) logger.logException(3,"ThreadTemplate.Run",e);
    }
    markFinished();
    // Reached without a stop only after an exception; the wait ends early once requestStop is
    // called, and an interrupted sleep also ends it.
    if (!stopRequested) try {
      if (lastState!=1) {
        logger.setLowPriority("ThreadTemplate5");
      }
      for (int i = 0; i < 120; i++) {
        if (stopRequested) break;
        sleep(100);
      }
    }catch (Throwable e) {};
    // Leaves stopRequested true however run ended.
    requestStop();
  }

}
