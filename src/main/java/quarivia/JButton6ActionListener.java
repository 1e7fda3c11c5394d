package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button action events to the form's handler.
 */
class JButton6ActionListener implements ActionListener
{
	private QuariviaForm form;

	JButton6ActionListener(QuariviaForm x)
	{
		this.form = x;
	}

	public void actionPerformed(ActionEvent event)
	{
		this.form.jButton6_actionPerformed(event);
	}
}
