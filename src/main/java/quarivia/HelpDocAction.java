package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the help documentation menu action to the main window.
 */
class HelpDocAction implements ActionListener {
  private QuariViaMain adaptee;
  HelpDocAction(QuariViaMain adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.popupmenu_help_doc_actionPerformed(e);
  }

}
