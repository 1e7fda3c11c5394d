package quarivia;

import java.awt.event.ActionEvent;

/**
 * The window's handler for the buttons without a listener class of their own (through
 * ForwardingActionListener): the other keypad digits, call, hang-up, register and the rest; each
 * goes to its handler in the window.
 */
class ButtonHandler {

    private QuariVia adaptee;

    ButtonHandler(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    void handle(ActionEvent e) {
        QuariVia w = adaptee;
        Object s = e.getSource();
        // The button's index picks the digit at the same place in KEYPAD_DIGITS, so the array and
        // the string must keep the same order.
        for (int i = 0; i < w.keypadbuttons.length; i++) {
            if (s == w.keypadbuttons[i]) {
                w.KeypadDigit(QuariVia.KEYPAD_DIGITS.substring(i, i + 1));
                return;
            }
        }
        // Buttons are matched by identity with the event source; a source that matches none is
        // ignored.
        if (s == w.jButtonCall)
            w.jButtonCall_actionPerformed(e);
        else if (s == w.jButtonHangup)
            w.jButtonHangup_actionPerformed(e);
        else if (s == w.jButton17)
            w.jButton17_actionPerformed(e);
        else if (s == w.button1)
            w.button1_actionPerformed(e);
        else if (s == w.jButton20)
            w.jButton20_actionPerformed(e);
        else if (s == w.jButton22)
            w.jButton22_actionPerformed(e);
        else if (s == w.jButton19)
            w.jButton19_actionPerformed(e);
        else if (s == w.jButton23)
            w.jButton23_actionPerformed(e);
        else if (s == w.jButton25)
            w.jButton25_actionPerformed(e);
        else if (s == w.jButton13)
            w.jButton13_actionPerformed(e);
        else if (s == w.jButton15)
            w.jButton15_actionPerformed(e);
        else if (s == w.jButton29)
            w.jButton29_actionPerformed(e);
        else if (s == w.jButton30)
            w.jButton30_actionPerformed(e);
        else if (s == w.jButton31)
            w.jButton31_actionPerformed(e);
        else if (s == w.button4)
            w.button4_actionPerformed(e);
        else if (s == w.button5)
            w.button5_actionPerformed(e);
        else if (s == w.button2)
            w.ShowMenu(w.popupmenu_state, w.button2); // server: connection check, details, reset
        else if (s == w.jButton26 || s == w.jButton27)
            w.ShowMenu(w.popupmenu_dev, (java.awt.Component) s); // speaker and microphone: the devices
        else if (s == w.jButton28)
            w.ShowMenu(w.popupmenu_help, w.jButton28); // the logo: help
    }
}
