package UI;

import javax.swing.JOptionPane;

public class Util {

    /**
     * Yes/no question with the question icon. True only when the user answers yes.
     */
    public static boolean ConfirmQuestionDialog(String message, String title) {
        return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /**
     * Yes/no question with the warning icon, for operations that erase data. True only when the
     * user answers yes.
     */
    public static boolean ConfirmWarningDialog(String message, String title) {
        return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }
}
