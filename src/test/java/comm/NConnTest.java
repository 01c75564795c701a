/*
 * Drives each NConn device job end to end: connect writes key=value lines to the memory file named
 * by DEVICE_MEMORY and then calls Connect, and memory reads the file back so a test can check what
 * each command stored. JUnit builds a new instance for each test, so each test has its own NConn,
 * and close releases it afterwards. One test skips Connect and puts an inline USBConn into nc.conn
 * whose every read answers Cmds.Err, to check how a refused command is reported.
 */
package comm;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.Inet4Address;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Each device job through NConn, USBConn and ch.ntb.usb, against the device stand-in that the
 * build preloads (stubs/usb-device), set up through its memory file.
 */
public class NConnTest {

    /**
     * Resolved once, when the class loads; if DEVICE_MEMORY is unset, getenv gives null and
     * Paths.get throws, so no test in the class can run.
     */
    static final Path memory = Paths.get(System.getenv("DEVICE_MEMORY"));

    NConn nc = new NConn();

    /**
     * The file is written before Connect, so the lines are in place for the whole test; called
     * with no lines it leaves an empty file. Returns nc so that a job can be chained onto it.
     */
    NConn connect(String... lines) throws Exception {
        Files.write(memory, List.of(lines), ISO_8859_1);
        nc.Connect();
        return nc;
    }

    /**
     * Splits each line at its first '=', so a value may itself hold '=', and "buffer=" maps to "".
     * A line with no '=' makes indexOf return -1 and substring throws. A repeated key keeps its
     * last value.
     */
    static Map<String, String> memory() throws Exception {
        Map<String, String> m = new HashMap<>();
        for (String line : Files.readAllLines(memory, ISO_8859_1)) {
            m.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        }
        return m;
    }

    /**
     * Runs after every test, passed or failed, so no connection carries over into the next test.
     */
    @After
    public void close() {
        nc.Close();
    }

    @Test
    public void serialNumberIsTheUidPaddedToFiveDigits() throws Exception {
        // 42 padded to five digits is 00042, which follows the EP1 prefix to give EP100042.
        assertEquals("EP100042", connect("uid=42").getSerialString());
    }

    @Test
    public void firmwareVersion() throws Exception {
        assertEquals("1.0.3", connect("version=1.0.3").getVersion());
    }

    @Test
    public void readIPConfig() throws Exception {
        // The array holds address, mask and gateway in that order.
        Inet4Address[] a = connect("ip=192.168.1.20", "mask=255.255.255.0", "gateway=192.168.1.1").getIPConfig();
        assertEquals("192.168.1.20", a[0].getHostAddress());
        assertEquals("255.255.255.0", a[1].getHostAddress());
        assertEquals("192.168.1.1", a[2].getHostAddress());
    }

    @Test
    public void setIPConfig() throws Exception {
        // With no lines the memory starts empty, so the three keys can only have come from
        // setIPConfig.
        connect().setIPConfig(address("10.0.0.7"), address("255.0.0.0"), address("10.0.0.1"));
        Map<String, String> m = memory();
        assertEquals("10.0.0.7", m.get("ip"));
        assertEquals("255.0.0.0", m.get("mask"));
        assertEquals("10.0.0.1", m.get("gateway"));
    }

    static Inet4Address address(String s) throws Exception {
        return (Inet4Address) Inet4Address.getByName(s);
    }

    @Test
    public void setThePasswords() throws Exception {
        connect();
        nc.setMusicPassword("musica");
        nc.setBufPassword("buffer");
        // Exactly 20 characters, the longest accepted; one more is refused below.
        nc.setConfPassword("12345678901234567890");
        Map<String, String> m = memory();
        assertEquals("musica", m.get("password.music"));
        assertEquals("buffer", m.get("password.buffer"));
        assertEquals("12345678901234567890", m.get("password.conf"));
    }

    @Test
    public void passwordLongerThanTheLimitIsRefusedBeforeSending() throws Exception {
        connect("password.music=old", "version=1.0.3");
        try {
            // 21 characters, one over the limit.
            nc.setMusicPassword("123456789012345678901");
            fail();
        } catch (Exception e) {
            assertEquals("La contraseña no puede tener más de 20 caracteres.", e.getMessage());
        }
        assertEquals("old", memory().get("password.music"));
        // Had the command gone out, the device would take the next one as the password.
        assertEquals("1.0.3", nc.getVersion());
    }

    @Test
    public void commandRefusedByTheDeviceIsReportedAsAnError() {
        // Connect is never called here: each write reports every byte as sent, and each read
        // returns the single byte Cmds.Err.
        nc.conn = new USBConn() {
            public int writeBytes(byte[] buf, int length, int offset, int timeout) { return length; }
            // The byte goes at buf[offset], not buf[0], since a caller may read into the middle of
            // its buffer.
            public int readBytes(byte[] buf, int length, int offset, int timeout) { buf[offset] = Cmds.Err; return 1; }
            public void closeUSB() {}
        };
        try {
            nc.clearBuffer();
            fail();
        } catch (Exception e) {
            assertEquals("El equipo rechazó el comando.", e.getMessage());
        }
    }

    @Test
    public void factoryResetMusicClearsOnlyTheMusicPassword() throws Exception {
        connect("password.music=a", "password.buffer=b").resetFactoryMusic();
        Map<String, String> m = memory();
        // Cleared keys stay in the file with an empty value rather than being removed.
        assertEquals("", m.get("password.music"));
        assertEquals("b", m.get("password.buffer"));
    }

    @Test
    public void clearBuffer() throws Exception {
        connect("buffer=llamadas").clearBuffer();
        assertEquals("", memory().get("buffer"));
    }

    @Test
    public void factoryResetClearsPasswordsCallsAndIP() throws Exception {
        // uid is included to show that the full reset leaves the identity alone.
        connect("password.music=a", "password.buffer=b", "password.conf=c", "buffer=d", "ip=1.2.3.4",
                "mask=255.0.0.0", "gateway=1.2.3.1", "uid=42").resetFactoryAll();
        Map<String, String> m = memory();
        for (String key : new String[] {"password.music", "password.buffer", "password.conf", "buffer", "ip", "mask", "gateway"}) {
            // The key is the assertion message, so a failure names the key that was not cleared.
            assertEquals(key, "", m.get(key));
        }
        assertEquals("42", m.get("uid"));
    }

    @Test
    public void listLicensesSkippingEmptySlots() throws Exception {
        // licenses is the number of slots; slot 0 has no entry and comes back as null.
        connect("licenses=3", "license.1=Grabación de llamadas");
        assertEquals(3, nc.getMaxLicenses());
        assertNull(nc.getLicenseDescription(0));
        assertEquals("Grabación de llamadas", nc.getLicenseDescription(1));
    }

    @Test
    public void deleteLicense() throws Exception {
        connect("licenses=2", "license.0=A", "license.1=B").deleteLicense(1);
        Map<String, String> m = memory();
        assertEquals("A", m.get("license.0"));
        assertEquals("", m.get("license.1"));
    }

    @Test
    public void addedLicenseIsRefusedAndNotStored() throws Exception {
        connect("licenses=2");
        try {
            // 0x1F is 31; the device refuses it, and the error message comes from NConn.
            nc.addLicense(0x1F);
            fail();
        } catch (Exception e) {
            assertEquals("La licencia ingresada no es válida.", e.getMessage());
        }
        // Map.of equality proves no key at all was added, not only no license key.
        assertEquals(Map.of("licenses", "2"), memory());
    }

    @Test
    public void errorReportReadsLongEntriesInPackets() throws Exception {
        // 64 + 64 + 22 = 150 characters, more than two 64-character blocks, so a read that stopped
        // after one or two blocks would return only a prefix.
        String entry = "x".repeat(64) + "y".repeat(64) + "z".repeat(22);
        connect("errors=2", "error.1=" + entry);
        assertEquals(2, nc.getMaxFatalErrors());
        assertArrayEquals(new String[] {null, entry}, new String[] {nc.getFatalError(0), nc.getFatalError(1)});
    }

    @Test
    public void clearErrorReport() throws Exception {
        // Both slots are cleared, not only the first.
        connect("errors=2", "error.0=a", "error.1=b").clearFatalErrors();
        Map<String, String> m = memory();
        assertEquals("", m.get("error.0"));
        assertEquals("", m.get("error.1"));
    }
}
