package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The main timer's listener: each tick runs the window's QuariviaTick.
 */
class MainTimerListener implements ActionListener {

    private QuariVia adaptee;

    MainTimerListener(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        // Only forwards each tick; the work, and the thread it needs, belong to QuariviaTick.
        adaptee.QuariviaTick();
    }
}
