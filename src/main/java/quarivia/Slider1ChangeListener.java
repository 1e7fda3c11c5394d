package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards slider change events to the form's handler.
 */
class Slider1ChangeListener implements ChangeListener
{
	private QuariviaForm form;

	Slider1ChangeListener(QuariviaForm x)
	{
		this.form = x;
	}

	public void stateChanged(ChangeEvent event)
	{
		this.form.jSlider1_stateChanged(event);
	}
}
