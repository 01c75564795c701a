/*
 * Checks MainFrame's parsing of licenses and IP addresses on one frame, built once on the Swing
 * event thread. parseLicense is called directly, and parseIP is reached by reflection with
 * setAccessible. Input that makes parseLicense show a message runs through Dialogs.run, which
 * answers each modal dialog and records its text.
 */
package meltavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainFrameTest {

    static MainFrame frame;

    /**
     * Building the frame loads every icon; a missing one fails here.
     */
    @BeforeClass
    public static void build() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame = new MainFrame());
    }

    @Test
    public void licenseIsEightHexDigitsInEitherCase() {
        assertEquals(31, frame.parseLicense("0000001F"));
        // FFFFFFFF is 4294967295, beyond int, so the result is a long.
        assertEquals(4294967295L, frame.parseLicense("FFFFFFFF"));
        assertEquals(0xabcdef09L, frame.parseLicense("abcdef09"));
    }

    @Test
    public void wrongLicenseIsReportedAndRefused() throws Exception {
        long[] r = new long[2];
        List<String> shown = Dialogs.run(() -> {
            // Seven digits gives -1 and a non-hex G gives -2; both show the same message.
            r[0] = frame.parseLicense("1234567");
            r[1] = frame.parseLicense("1234567G");
        });
        assertArrayEquals(new long[] {-1, -2}, r);
        assertEquals(List.of("Licencia no válida.", "Licencia no válida."), shown);
    }

    @Test
    public void ipNeedsFourOctetsFrom0To255() throws Exception {
        Method parseIP = MainFrame.class.getDeclaredMethod("parseIP", String.class);
        parseIP.setAccessible(true);
        assertArrayEquals(new byte[] {(byte) 192, (byte) 168, 0, (byte) 255},
                (byte[]) parseIP.invoke(frame, "192.168.0.255"));
        // Reflection wraps whatever parseIP throws in InvocationTargetException, so any exception
        // counts as a refusal, and fail names the input that got through.
        for (String bad : new String[] {"256.1.1.1", "1.1.1.256", "-1.2.3.4", "1.2.3.-4", "1.2.3", "1.2.3.4.5", "1.x.3.4"}) {
            try {
                parseIP.invoke(frame, bad);
                fail(bad);
            } catch (java.lang.reflect.InvocationTargetException expected) {
            }
        }
    }
}
