/*
 * Runs the MIDlet headless with JAD properties that send its licence check to a local server
 * process, then expects an Alert titled "License: invalid" and the MIDlet's end.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The real MIDlet, started headless with a carrier's JAD properties, against the licence stand-in in stubs/.
public class LicenseTest {
    @Test
    public void aRefusalIsShownAndEndsTheMidlet() throws Exception {
        int port;
        // Binding port 0 gets a free port; the socket is closed so the server can take it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the server's source file directly with this JVM's java launcher.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/LicenseServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // The first output line shows the server listens before the MIDlet starts.
            assertTrue(output.readLine().startsWith("licence stand-in listening"));
            File jad = File.createTempFile("program", ".jad");
            jad.deleteOnExit();
            try (FileWriter writer = new FileWriter(jad)) {
                writer.write("EnableMRC: ON\nMRC-URL: http://127.0.0.1:" + port + "/mrc?app=Program\nCarrierDeviceID: 42\n");
            }
            Host.startMidlet("--propertiesjad", jad.getPath());
            Host.waitFor(() -> Main.instance != null, "the MIDlet");
            Main midlet = Main.instance;
            Host.waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof Alert, "the licence alert");
            Displayable alert = Display.getDisplay(midlet).getCurrent();
            assertEquals("License: invalid", alert.getTitle());
            // A null context means MIDletBridge no longer holds the MIDlet.
            Host.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, "the MIDlet to end");
        } finally {
            server.destroy();
        }
    }
}
