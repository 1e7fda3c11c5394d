/*
 * Runs the post-start work once, when its event first fires, then any pending display-name check.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InitTimerAction implements ActionListener {
  private QuariVia adaptee;
  InitTimerAction(QuariVia adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    // inittimerdone is set to 3 before AfterStart runs, so every later event returns here at once.
    if (this.adaptee.inittimerdone>2) return;
    this.adaptee.inittimerdone=3;
    this.adaptee.AfterStart(false);

    if ((this.adaptee!=null)&&(this.adaptee.common.checkDisplayNamePending)) {
      // The flag is cleared before the check runs, so one request leads to one check.
      this.adaptee.common.checkDisplayNamePending=false;
      this.adaptee.checkdisplayname();
    }

  }

}
