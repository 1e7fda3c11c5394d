package quarivia;

import java.awt.BorderLayout;
import java.awt.Font;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * The log window. Its timer runs LogAppendAction twice a second, which moves the core's log buffer
 * into logArea. Closing the window only hides it, so the log button can show it again.
 */
class LogWindow extends JFrame {

    PhoneCore core;
    JTextArea logArea = new JTextArea();
    Timer appendTimer;

    LogWindow(PhoneCore core) {
        this.core = core;
        logArea.setEditable(false);
        logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        getContentPane().add(new JScrollPane(logArea), BorderLayout.CENTER);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        // The timer fires every 500 ms on the Swing event thread, so LogAppendAction may update
        // logArea directly.
        appendTimer = new Timer(500, new LogAppendAction(this));
        appendTimer.start();
    }

    @Override
    public void dispose() {
        // Stops the timer before disposing, so no tick reaches a window that is gone. A hidden
        // window keeps its timer running.
        appendTimer.stop();
        super.dispose();
    }
}
