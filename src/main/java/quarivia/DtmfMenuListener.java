/*
 * Forwards every action event from its menu item to the QuariVia object's DTMF message handler.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class DtmfMenuListener implements ActionListener
	{
			private QuariVia adaptee;

	DtmfMenuListener(QuariVia adaptee) 
	{
			this.adaptee = adaptee;
	}
	
	public void actionPerformed(ActionEvent e) 
	{
			adaptee.popupmenu_msg_dtmf_actionPerformed(e);
	}


}
