/*
 * Forwards every action event from the menu item it is attached to, unchanged, to the QuariVia
 * instance given at construction, which does all the handling.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//************************************************************************
class AudioGetMenuListener implements ActionListener {

  private QuariVia adaptee;

  AudioGetMenuListener(QuariVia adaptee) {
    
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    
    adaptee.popupmenu_dev_audioget_actionPerformed(e);
  }
}
