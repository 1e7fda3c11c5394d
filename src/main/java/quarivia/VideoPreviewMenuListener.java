/*
 * Forwards every action event, unchanged, to form.popupmenu_video_preview_actionPerformed on the
 * QuariVia form given at construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoPreviewMenuListener implements ActionListener
{
	private QuariVia form;

	VideoPreviewMenuListener(QuariVia form)
	{
		this.form = form;
	}

	public void actionPerformed(ActionEvent event)
	{
		this.form.popupmenu_video_preview_actionPerformed(event);
	}
}
