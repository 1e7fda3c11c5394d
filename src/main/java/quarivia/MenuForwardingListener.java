/*
 * Sends every action event straight to the handle method of the MenuHandler it was built with.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class MenuForwardingListener implements ActionListener
	{
	private MenuHandler adaptee;
	MenuForwardingListener(MenuHandler adaptee){this.adaptee = adaptee;}
	public void actionPerformed(ActionEvent e)
	{
	adaptee.handle(e);
	}
}
