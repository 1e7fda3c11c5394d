/*
 * Forwards every action event, unchanged, to form.jButton6_actionPerformed on the form given at
 * construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JButton6ActionListener implements ActionListener
{
	private QuariVia form;

	JButton6ActionListener(QuariVia form)
	{
		this.form = form;
	}

	public void actionPerformed(ActionEvent event)
	{
		this.form.jButton6_actionPerformed(event);
	}
}
