/*
 * Starts the MIDlet with a licence address where nothing listens and checks that the licence form
 * shows the connection failure and that Exit still ends the MIDlet.
 */
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The licence screen with no server listening. */
public class NoServerTest {

    @Test
    public void failureIsShownAndExitStillWorks() throws Exception {
        int port;
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        WRAPPER midlet = Emulator.start("http://localhost:" + port + "/");
        // The first item reads "Please wait." until the request has failed.
        Emulator.waitFor(() -> Emulator.current() instanceof LicenseChecker
                && !"Please wait.".equals(((StringItem) ((Form) Emulator.current()).get(0)).getText()));
        String shown = ((StringItem) ((Form) Emulator.current()).get(0)).getText();
        assertTrue(shown, shown.contains("Connection refused"));
        Emulator.press(Emulator.current(), "Exit");
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
