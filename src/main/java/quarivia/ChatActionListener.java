/*
 * Passes every action event it receives to popupmenu_msg_chat_actionPerformed on the QuariVia
 * instance supplied when constructed.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatActionListener implements ActionListener {
    private QuariVia adaptee;
    ChatActionListener(QuariVia adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.popupmenu_msg_chat_actionPerformed(e);
    }
}
