/*
 * Relays every action event from its menu item, unchanged, to the QuariVia instance given at
 * construction, whose popupmenu_state_showdetails_actionPerformed handler does all the work.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//************************************************************************
class ShowDetailsMenuListener implements ActionListener {

  private QuariVia adaptee;

  ShowDetailsMenuListener(QuariVia adaptee) {
    
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    
    adaptee.popupmenu_state_showdetails_actionPerformed(e);
  }
}
