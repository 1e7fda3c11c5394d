/*
 * Hands each action event straight on to the QuariVia object's jButton14_actionPerformed method,
 * unchanged.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button14Listener implements ActionListener {
  private QuariVia adaptee;
  Button14Listener(QuariVia adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.jButton14_actionPerformed(e);
  }
}
