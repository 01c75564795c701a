package meltavik;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Runs code that opens modal dialogs and answers them as a user would.
 */
public class Dialogs {

    /**
     * Runs action on its own thread. Each option pane that shows is recorded and closed with the
     * next answer (OK once they run out); each file chooser approves the next answer, a File.
     * Returns the messages of the option panes in order.
     */
    public static List<String> run(Runnable action, Object... answers) throws Exception {
        Thread t = new Thread(action);
        t.start();
        List<String> shown = new ArrayList<>();
        int[] next = {0};
        while (t.isAlive()) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (!(w instanceof JDialog) || !w.isShowing()) continue;
                    Container c = ((JDialog) w).getContentPane();
                    Object o = c.getComponentCount() > 0 ? c.getComponent(0) : null;
                    Object answer = next[0] < answers.length ? answers[next[0]] : JOptionPane.OK_OPTION;
                    if (o instanceof JOptionPane) {
                        shown.add(String.valueOf(((JOptionPane) o).getMessage()));
                        next[0]++;
                        ((JOptionPane) o).setValue(answer);
                    } else if (o instanceof JFileChooser) {
                        next[0]++;
                        ((JFileChooser) o).setSelectedFile((File) answer);
                        ((JFileChooser) o).approveSelection();
                    }
                }
            });
            t.join(50);
        }
        return shown;
    }
}
