/*
 * Passes every action event it receives, unchanged, to the QuariVia object's handler method for
 * button 11.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button11Listener implements ActionListener {
  private QuariVia adaptee;
  Button11Listener(QuariVia adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.jButton11_actionPerformed(e);
  }
}
