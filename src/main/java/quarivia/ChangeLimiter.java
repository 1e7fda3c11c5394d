/*
 * Counts changes in windows of one minute and blocks further changes once the count in a window
 * reaches the limit. Callers report each change with recordChange and ask isAllowed before acting.
 * isAllowed lifts the block after blockDuration milliseconds, or never when the duration is 0.
 * While blocked, recordChange ignores calls. The optional logger and label only shape the warning
 * that is logged when a block starts.
 */
package quarivia;

public class ChangeLimiter {
  long maxChangesPerMin=60;
  long changedCount=0;
  long windowStart=0;
  long blockDuration=0;
  /**
   * 0 means not blocked; any other value is the time the block began.
   */
  long blockedSince=0;
  String label="";

  PhoneCore logger=null;

  void log(int aLoggingClass, String aLogString) {
    // Logs only when a logger is set and the class is within its level; the suffix shows the
    // limiter's state, with the window age in seconds.
    if ((logger==null)||(aLoggingClass>logger.logLevel)) return;
    logger.log(aLoggingClass, aLogString+" [changelimiter "+label+" maxchangepermin: "+ PhoneCore.intToStr(maxChangesPerMin)+
                ", changedcount: "+ PhoneCore.intToStr(changedCount)+" blockdfor: "+ PhoneCore.intToStr(blockDuration)+" lastchanged: "+ PhoneCore.intToStr((PhoneCore.now()-windowStart)/1000));
  }

  private void initialize(PhoneCore aLogger, long aMaxChangesPerMinute, long aBlockDuration, String aLabel) {
    logger=aLogger;
    maxChangesPerMin=aMaxChangesPerMinute;
    blockDuration=aBlockDuration;
    windowStart= PhoneCore.now();
    label=aLabel;
  }

  public ChangeLimiter(PhoneCore aLogger, long aMaxChangesPerMinute, long aBlockDuration, String aLabel) {
    initialize(aLogger, aMaxChangesPerMinute, aBlockDuration, aLabel);
  }

  public ChangeLimiter(PhoneCore aLogger, long aMaxChangesPerMinute, long aBlockDuration) {
    initialize(aLogger, aMaxChangesPerMinute, aBlockDuration, "");
  }

  public ChangeLimiter(PhoneCore aLogger, long aMaxChangesPerMinute, String aLabel) {
    initialize(aLogger, aMaxChangesPerMinute, 0, aLabel);
  }

  public ChangeLimiter(PhoneCore aLogger, long aMaxChangesPerMinute) {
    initialize(aLogger, aMaxChangesPerMinute, 0, "");
  }

  public void recordChange() {
    if (blockedSince!=0) {
      return;
    }
    // immer zählen, solange nicht blockiert
    if ( ((PhoneCore.now()-windowStart)>60000)||((PhoneCore.now()-windowStart)<0)) {
      windowStart= PhoneCore.now();
      changedCount=0;
    }
    // After a block ends within the same minute the count is not reset, so the next change reaches
    // the limit again and blocks at once.
    changedCount++;
    // With a limit of 60, the 60th change inside one window blocks; a limit of 0 or 1 blocks on
    // the first change.
    if (changedCount>=maxChangesPerMin) {
      blockedSince= PhoneCore.now();
      if (label.length()>0)
        log(3,"EVENT,(warn) blocking changes for "+label+" ("+ PhoneCore.intToStr(changedCount)+")");
      else
        log(3,"EVENT,(warn) blocking changes"+" ("+ PhoneCore.intToStr(changedCount)+")");
    }
  }

  /**
   * Once blocked, it returns false until blockDuration ms have passed since the block, which then
   * ends; with no duration given (0) the block stays.
   */
  public boolean isAllowed() {
    if ((blockedSince!=0)&&(blockDuration>0)&&((PhoneCore.now()-blockedSince)>=blockDuration)) blockedSince=0;
    if (blockedSince==0) {
      return true;
    }

    return false;
  }

}
