/*
 * Checks WebUpdateDialog against a local HTTP server that runs as a python3 process for the whole
 * class. The JVM's HTTP proxy is pointed at that server, so requests for the address from
 * App.getWebUpgradeBase are answered from a temporary folder, where publish writes the .txt and
 * .jar files. open builds a new dialog, whose label already shows the outcome when open returns,
 * and find walks the component tree to reach that label and the buttons.
 */
package webupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.App;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import meltavik.Dialogs;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The update job against the update-server stand-in (stubs/update-server), reached through the
 * JVM's proxy setting as the README starts the program.
 */
public class WebUpdateDialogTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static Process server;
    static Path published;

    @BeforeClass
    public static void startServer() throws Exception {
        File site = tmp.newFolder("site");
        int port;
        // Port 0 gets a free port from the system; the socket is closed so that the server can
        // bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The server gets the port and the folder to serve; inheritIO sends its output to the test
        // output.
        server = new ProcessBuilder("python3", "stubs/update-server/update-server.py", "" + port, site.getPath())
                .inheritIO().start();
        // Up to 101 tries, 100 ms apart, about ten seconds in all; the last failure is rethrown
        // and stops the class.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
        // Set only once the server answers; these properties cover http URLs only.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        // The path of the update address, minus its leading slash, is placed under the site
        // folder: a path /x/app becomes site/x/app, and publish adds .txt and .jar to that.
        published = site.toPath().resolve(URI.create(new App().getWebUpgradeBase()).getPath().substring(1));
        Files.createDirectories(published.getParent());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static void publish(String version, byte[] jar) throws Exception {
        // The trailing newline checks that the version is still read when it is followed by a
        // newline.
        Files.writeString(Path.of(published + ".txt"), version + "\n");
        Files.write(Path.of(published + ".jar"), jar);
    }

    static WebUpdateDialog open() throws Exception {
        WebUpdateDialog[] d = new WebUpdateDialog[1];
        // Built on the event thread, and the array carries the dialog out of the lambda.
        SwingUtilities.invokeAndWait(() -> d[0] = new WebUpdateDialog(null, false, new App()));
        return d[0];
    }

    /**
     * Depth-first, returning the first match; with text null, the first component of the type.
     * Text is read through AbstractButton, so a text is given only when looking for a button.
     */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void newerVersionIsOfferedAndDownloaded() throws Exception {
        // The bytes begin with the zip signature PK\3\4, and 0xFF checks that a byte above 127
        // survives the download.
        byte[] jar = {'P', 'K', 3, 4, 0, (byte) 0xFF};
        publish("1.11", jar);
        WebUpdateDialog d = open();
        assertTrue(find(d, JLabel.class, null).getText().contains("<b>1.11</b>"));

        File target = new File(tmp.getRoot(), "nuevo.jar");
        // The click runs on the event thread while Dialogs' loop answers the file chooser with
        // target.
        Dialogs.run(() -> {
            try {
                SwingUtilities.invokeAndWait(() -> find(d, AbstractButton.class, "Descargar").doClick());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, target);
        assertArrayEquals(jar, Files.readAllBytes(target.toPath()));
        assertEquals("La nueva versión se ha guardado en: " + target.getAbsolutePath(), find(d, JLabel.class, null).getText());
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        // Equal to the running version, so there is nothing to offer.
        publish("1.10", new byte[0]);
        WebUpdateDialog d = open();
        assertEquals("El programa está actualizado.", find(d, JLabel.class, null).getText());
        assertFalse(find(d, AbstractButton.class, "Descargar").isEnabled());
    }

    @Test
    public void missingOrMalformedVersionIsAnError() throws Exception {
        // A missing .txt surfaces as FileNotFoundException, and "1.x" as NumberFormatException,
        // since the version is read as numbers.
        Files.deleteIfExists(Path.of(published + ".txt"));
        assertTrue(find(open(), JLabel.class, null).getText().startsWith("Error buscando actualizaciones: java.io.FileNotFoundException"));
        publish("1.x", new byte[0]);
        assertTrue(find(open(), JLabel.class, null).getText().startsWith("Error buscando actualizaciones: java.lang.NumberFormatException"));
    }
}
