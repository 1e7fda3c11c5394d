/*
 * Passes every button action event straight to the QuariVia instance held since construction, so
 * all the handling logic stays in that class.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//************************************************************************
class Button3Listener implements ActionListener {

  private QuariVia adaptee;

  Button3Listener(QuariVia adaptee) {
    
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    
    adaptee.button3_actionPerformed(e);
  }
}
