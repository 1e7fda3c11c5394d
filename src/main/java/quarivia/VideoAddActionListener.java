/*
 * Passes every action event it receives to popupmenu_video_add_actionPerformed on the QuariVia
 * instance supplied when constructed.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoAddActionListener implements ActionListener {
    private QuariVia adaptee;
    VideoAddActionListener(QuariVia adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.popupmenu_video_add_actionPerformed(e);
    }
}
