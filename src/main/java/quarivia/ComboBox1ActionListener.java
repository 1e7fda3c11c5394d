/*
 * Forwards every action event, unchanged, to form.jComboBox1_actionPerformed on the QuariVia form
 * it was built with.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComboBox1ActionListener implements ActionListener
{
	private QuariVia form;

	ComboBox1ActionListener(QuariVia form)
	{
		this.form = form;
	}

	public void actionPerformed(ActionEvent event)
	{
		this.form.jComboBox1_actionPerformed(event);
	}
}
