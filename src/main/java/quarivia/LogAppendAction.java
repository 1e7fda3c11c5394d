/*
 * Each event moves the text gathered in the core's log buffer into the log window's text area and
 * empties the buffer.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LogAppendAction implements ActionListener
{
	private LogWindow adaptee;
	LogAppendAction(LogWindow adaptee){this.adaptee = adaptee;}

	public void actionPerformed(ActionEvent e)
	{
	if ((adaptee!=null)&&(adaptee.core!=null)&&(adaptee.core.logBuffer!=null)) {
			try {
				// Copy and clear happen under the buffer's own lock, so no block synchronized on
				// it can add text in between. The area is emptied past factor³ × multiplier × 1000
				// + 2000 characters; factor 2 and multiplier 1 give 10000.
				synchronized(adaptee.core.logBuffer) {
						// clear the log area once it grows past the size limit
						  if (
						  (adaptee.logArea.getText().length()>(adaptee.core.logSizeFactor*adaptee.core.logSizeFactor*adaptee.core.logSizeFactor*PhoneCore.logSizeMultiplier)*1000+2000))
							adaptee.logArea.setText("");
					// If append throws, setLength is skipped and the text stays in the buffer for
					// the next event.
					adaptee.logArea.append(adaptee.core.logBuffer.toString());
					adaptee.core.logBuffer.setLength(0);
	      }
      }catch (Throwable ignored) {}
    }
  }
}
