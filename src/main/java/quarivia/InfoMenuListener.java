/*
 * Forwards each action event from its menu item to the QuariVia object's info message handler,
 * unchanged.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class InfoMenuListener implements ActionListener
	{
	 	private QuariVia adaptee;
	
		InfoMenuListener(QuariVia adaptee) 
		{
				this.adaptee = adaptee;
		}
	
		public void actionPerformed(ActionEvent e) 
		{
				adaptee.popupmenu_msg_info_actionPerformed(e);
		}


}
