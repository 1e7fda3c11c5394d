/*
 * Forwards each action event to jButton18_actionPerformed on the QuariVia instance given at
 * construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button18ActionListener implements ActionListener {
	private QuariVia adaptee;
	Button18ActionListener(QuariVia adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.jButton18_actionPerformed(e);
	}
}
