/*
 * Relays each action event it receives to the handle method of the ButtonHandler given at
 * construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardingActionListener implements ActionListener {
  private ButtonHandler adaptee;
  ForwardingActionListener(ButtonHandler adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.handle(e);
  }
}
