/*
 * Works the MobileRated menus around the app: the launch menu and its link entries, the games and
 * apps sublists, Tell-A-Friend email and the menu shown on exit. Links are checked by waiting for
 * the host's report of the URL the MIDlet passed to it. The kuid in those URLs is read back from
 * the kal_mr16 record store, so each expected URL is built from what the program saved at launch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

public class MobileRatedTest extends EmulatorTest {
    static final String SERVER = "http://www.mobilerated.com";

    /** The kuid and the email that kal_mr16 holds. */
    static String[] stored() throws Exception {
        // Opened with false, so the store must already exist; otherwise openRecordStore throws
        // RecordStoreNotFoundException instead of creating an empty store.
        RecordStore store = RecordStore.openRecordStore("kal_mr16", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Record 1 begins with a boolean that is skipped here; the kuid and then the email follow
        // as two UTF strings.
        in.readBoolean();
        return new String[] { in.readUTF(), in.readUTF() };
    }

    /** Waits for the host to report the URL that the MIDlet handed it. */
    static void assertRequested(String url) throws Exception {
        // Must match the host's report text exactly, since contains compares whole strings.
        String report = "MIDlet requests that the device handle the following URL: " + url;
        // The request can be reported after choose returns, so this polls for up to five seconds;
        // if it never appears, the assert after it fails and lists the reports seen.
        waitFor(() -> reports.contains(report));
        assertTrue(reports + " lacks " + url, reports.contains(report));
    }

    @Test
    public void launchShowsStartMenuAndStartOpensMainForm() throws Exception {
        List menu = (List) current();
        assertEquals("MobileRated", menu.getTitle());
        // The expected order of the launch menu; the entries marked [link] tested below hand a URL
        // to the host instead of opening a screen.
        String[] entries = { "Start", "Rate It [link]", "Tell-A-Friend", "More Free Games", "More Free Apps",
                "Cool Stuff [link]", "Latest Version? [link]", "Exit" };
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
        choose("Start");
        assertEquals("IQ Hidden SMS", current().getTitle());
        assertEquals(app.mainForm, current());
    }

    @Test
    public void linksHandTheHostTheirUrlAndTheMenuStays() throws Exception {
        // The kuid is already stored at launch, before any menu entry is chosen.
        String kuid = stored()[0];
        assertTrue(kuid.length() > 0);
        choose("Rate It [link]");
        // The Rate It URL carries no kuid, unlike the two links after it.
        assertRequested(SERVER + "/wap/review_edit.html?product_id=5567&instance_id=53759");
        choose("Latest Version? [link]");
        assertRequested(SERVER + "/wapdir/Application/5567/?src=check_latest&referrer_inst_id=53759&kuid=" + kuid);
        choose("Cool Stuff [link]");
        assertRequested(SERVER + "/wap/other.html?referrer_inst_id=53759&kuid=" + kuid);
        // Following links leaves the menu shown and the same MIDlet running.
        assertEquals("MobileRated", current().getTitle());
        assertEquals(app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void gamesAndAppsListsHandOnTheirUrlsAndGoBack() throws Exception {
        String kuid = stored()[0];
        choose("More Free Games");
        assertEquals("Free Games", current().getTitle());
        choose("Top Rated [link]");
        assertRequested(SERVER + "/wapdir/Applications/Games/?sort=Rating&referrer_inst_id=53759&kuid=" + kuid);
        // Back is an entry of the list, so it is chosen like the others.
        choose("Back");
        choose("More Free Apps");
        assertEquals("Free Apps", current().getTitle());
        choose("Search [link]");
        assertRequested(SERVER + "/wap/index.html?gnor=search&referrer_inst_id=53759&kuid=" + kuid);
        choose("Back");
        assertEquals("MobileRated", current().getTitle());
    }

    @Test
    public void tellAFriendEmailNeedsToAndKeepsFrom() throws Exception {
        choose("Tell-A-Friend");
        choose("Send Email");
        Form form = (Form) current();
        // Both fields are still empty, so OK must leave the email form shown.
        press(MobileRated.CMD_OK);
        assertEquals(form, current());
        ((TextField) form.get(0)).setString("friend@example.com");
        ((TextField) form.get(1)).setString("me@example.com");
        press(MobileRated.CMD_OK);
        assertEquals("Sending email!", alertText());
        // For these inputs, the addresses appear in the URL as typed, with the @ not encoded.
        assertRequested(SERVER + "/wap/email.html?to=friend@example.com&from=me@example.com&referrer_inst_id=53759&kuid="
                + stored()[0]);
        // The sender's address is saved as the second string of record 1, so it is kept for the
        // next email.
        assertEquals("me@example.com", stored()[1]);
        dismiss();
        // the phone's select key reaches the menu again: no field of the email form keeps it
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            // The SELECT button is fed to the input method as a keypad press would be; landing on
            // the main form shows that the key reached the menu.
            if (((J2SEButton) button).getFunctionalName() == ButtonName.SELECT) {
                ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed((J2SEButton) button, '\0');
            }
        }
        assertEquals("IQ Hidden SMS", current().getTitle());
    }

    @Test
    public void exitOnMainFormShowsEndMenuWhoseExitEnds() throws Exception {
        choose("Start");
        press(app.exitCommand);
        List menu = (List) current();
        assertEquals("MobileRated", menu.getTitle());
        assertEquals("Exit", menu.getString(0));
        // The end menu has seven entries with Exit first, and showing it leaves the MIDlet
        // running.
        assertEquals(7, menu.size());
        assertEquals(app, MIDletBridge.getCurrentMIDlet());
        choose("Exit");
        // Choosing Exit ends the MIDlet, so the bridge no longer returns it.
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }
}
