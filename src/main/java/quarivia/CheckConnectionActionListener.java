/*
 * Passes every action event it receives to popupmenu_state_checkconnection_actionPerformed on the
 * QuariVia instance supplied when constructed.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CheckConnectionActionListener implements ActionListener {
	private QuariVia adaptee;
	CheckConnectionActionListener(QuariVia adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.popupmenu_state_checkconnection_actionPerformed(e);
	}
}
