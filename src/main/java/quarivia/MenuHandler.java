package quarivia;

import java.awt.event.ActionEvent;

/**
 * The window's handler for the menu items without a listener class of their own (through
 * MenuForwardingListener): the items the window makes while it runs, whose action command is
 * "setting\nvalue", such as the audio devices of the device list.
 */
class MenuHandler {

    private QuariVia adaptee;

    MenuHandler(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    void handle(ActionEvent e) {
        String cmd = e.getActionCommand();
        int p = cmd == null ? -1 : cmd.indexOf('\n');
        // A null command gives -1, and a command starting with '\n' gives 0. Both are refused,
        // since an empty setting name could match nothing.
        if (p < 1) {
            adaptee.PutToDebugLog(3, "WARNING,menu item without action: " + cmd);
            return;
        }
        // Split at the first newline only, so the value may itself contain further newlines.
        String setting = cmd.substring(0, p), value = cmd.substring(p + 1);
        if (setting.equals("audiodevicein") || setting.equals("audiodeviceout"))
            adaptee.SetAudioDevice(setting, value);
        else
            adaptee.PutToDebugLog(3, "WARNING,menu item for an unknown setting: " + setting);
    }
}
