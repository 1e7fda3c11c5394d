/*
 * Forwards action events from the audio-device popup menu to QuariVia's
 * popupmenu_dev_audiolist_actionPerformed handler.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PopupAudioListListener implements ActionListener
{
  private QuariVia adaptee;
  PopupAudioListListener(QuariVia adaptee) {this.adaptee = adaptee;}
  public void actionPerformed(ActionEvent e)
  {
    adaptee.popupmenu_dev_audiolist_actionPerformed(e);
  }
}
