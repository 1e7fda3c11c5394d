/*
 * Passes every action event it receives to popupmenu_video_unhold_actionPerformed on the QuariVia
 * instance supplied when constructed.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoUnholdActionListener implements ActionListener {
    private QuariVia adaptee;
    VideoUnholdActionListener(QuariVia adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.popupmenu_video_unhold_actionPerformed(e);
    }
}
