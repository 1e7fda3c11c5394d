/*
 * Routes mouse events to the QuariVia form: clicks go to label7_mouseClicked, while presses and
 * releases go to the shared PA_mousePressed and PA_mouseReleased handlers.
 */
package quarivia;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class Label7MouseListener extends MouseAdapter
{
	private QuariVia form;

	Label7MouseListener(QuariVia form)
	{
		this.form = form;
	}

	@Override
	public void mouseClicked(MouseEvent event)
	{
		this.form.label7_mouseClicked(event);
	}

	@Override
	public void mousePressed(MouseEvent event)
	{
		this.form.PA_mousePressed(event);
	}

	@Override
	public void mouseReleased(MouseEvent event)
	{
		this.form.PA_mouseReleased(event);
	}
}
