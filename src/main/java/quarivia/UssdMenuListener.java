/*
 * Forwards every action event, unchanged, to form.popupmenu_msg_ussd_actionPerformed on the form
 * given at construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UssdMenuListener implements ActionListener
{
	private QuariVia form;

	UssdMenuListener(QuariVia form)
	{
		this.form = form;
	}

	public void actionPerformed(ActionEvent event)
	{
		this.form.popupmenu_msg_ussd_actionPerformed(event);
	}
}
