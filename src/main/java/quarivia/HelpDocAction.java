/*
 * Passes every action event, unchanged, to the QuariVia object's
 * popupmenu_help_doc_actionPerformed method.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HelpDocAction implements ActionListener {
  private QuariVia adaptee;
  HelpDocAction(QuariVia adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.popupmenu_help_doc_actionPerformed(e);
  }

}
