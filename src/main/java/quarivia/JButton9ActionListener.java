/*
 * Forwards every action event, unchanged, to form.jButton9_actionPerformed on the form given at
 * construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JButton9ActionListener implements ActionListener
{
	private QuariVia form;

	JButton9ActionListener(QuariVia form)
	{
		this.form = form;
	}

	public void actionPerformed(ActionEvent event)
	{
		this.form.jButton9_actionPerformed(event);
	}
}
