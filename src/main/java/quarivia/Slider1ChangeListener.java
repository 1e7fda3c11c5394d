/*
 * Forwards every change event, unchanged, to form.jSlider1_stateChanged on the QuariVia form it
 * was built with.
 */
package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class Slider1ChangeListener implements ChangeListener
{
	private QuariVia form;

	Slider1ChangeListener(QuariVia form)
	{
		this.form = form;
	}

	public void stateChanged(ChangeEvent event)
	{
		this.form.jSlider1_stateChanged(event);
	}
}
