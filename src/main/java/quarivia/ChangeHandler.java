package quarivia;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

/**
 * The window's handler for the sliders without a listener class of their own (through
 * StateChangeListener): jSlider2 to jSlider4, the volumes.
 */
class ChangeHandler {

    private QuariVia adaptee;

    ChangeHandler(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    void handleStateChange(ChangeEvent e) {
        // Only a JSlider source is passed on; an event from any other source is ignored.
        if (e.getSource() instanceof JSlider)
            adaptee.VolumeChanged((JSlider) e.getSource());
    }
}
