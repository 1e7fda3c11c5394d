/*
 * Forwards every action event it receives, unchanged, to
 * form.popupmenu_state_clearsettings_actionPerformed on the QuariVia form given at construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearSettingsMenuListener implements ActionListener
{
	private QuariVia form;

	ClearSettingsMenuListener(QuariVia form)
	{
		this.form = form;
	}

	public void actionPerformed(ActionEvent event)
	{
		this.form.popupmenu_state_clearsettings_actionPerformed(event);
	}
}
