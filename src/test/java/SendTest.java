/*
 * Sends text messages from the main form and from Tell-A-Friend, then checks what reaches
 * SmsNetwork.delivered, the alerts shown, the count of messages sent kept across a restart, and
 * the demo limit of three. The recipient count is set through the form's own command, so the phone
 * fields exist before type fills them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class SendTest extends EmulatorTest {
    /** Starts the main form with this many recipients, through Number Of Recipients. */
    void startWith(int recipients) throws Exception {
        choose("Start");
        press(app.recipientsCommand);
        app.recipientCountField.setString(String.valueOf(recipients));
        press(app.okCommand);
    }

    /**
     * Fills the first numbers.length recipient fields in order, then the message; startWith must
     * already have made at least that many fields.
     */
    void type(String message, String... numbers) {
        for (int i = 0; i < numbers.length; i++) {
            ((TextField) app.recipientFields.elementAt(i)).setString(numbers[i]);
        }
        app.messageField.setString(message);
    }

    void awaitDelivered(int count) throws Exception {
        // Waits for at least count messages, then asserts exactly count, so extra deliveries also
        // fail.
        waitFor(() -> SmsNetwork.delivered.size() >= count);
        assertEquals(count, SmsNetwork.delivered.size());
    }

    static SmsNetwork.Sms delivered(int index) {
        return (SmsNetwork.Sms) SmsNetwork.delivered.elementAt(index);
    }

    @Test
    public void sendDeliversTheMessageToEachNumber() throws Exception {
        startWith(2);
        type("see you at 8", "5550101", "5550102");
        press(app.sendCommand);
        awaitDelivered(2);
        // each number has its own sender thread, so the order varies
        String to = delivered(0).getAddress() + " " + delivered(1).getAddress();
        assertTrue(to, to.equals("sms://5550101 sms://5550102") || to.equals("sms://5550102 sms://5550101"));
        assertEquals("see you at 8", delivered(0).getPayloadText());
        assertEquals("see you at 8", delivered(1).getPayloadText());
        assertTrue(alertText().startsWith("Message sent to the Phone's SMS manager."));
    }

    @Test
    public void emptyNumberOrMessageIsRefused() throws Exception {
        startWith(1);
        String refusal = "Please enter valid data: non-empty phone number(s)and message!";
        type("", "5550101");
        press(app.sendCommand);
        assertEquals(refusal, alertText());
        dismiss();
        type("hello", "");
        press(app.sendCommand);
        assertEquals(refusal, alertText());
        // Neither refusal sends anything or adds to the sent count.
        assertEquals(0, SmsNetwork.delivered.size());
        assertEquals(0, app.sentCount);
    }

    @Test
    public void sentCountIsKeptAcrossRestart() throws Exception {
        startWith(1);
        type("hello", "5550101");
        press(app.sendCommand);
        awaitDelivered(1);
        Thread.sleep(200);
        dismiss();
        press(app.exitCommand);
        choose("Exit");
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        app = (IQHiddenSMS) MIDletBridge.getCurrentMIDlet();
        choose("Start");
        assertEquals(1, app.sentCount);
    }

    @Test
    public void demoLimitShowsUnlockAndSendsNothing() throws Exception {
        startWith(3);
        // A single send to three numbers uses up the demo allowance of three messages.
        type("hello", "5550101", "5550102", "5550103");
        press(app.sendCommand);
        awaitDelivered(3);
        Thread.sleep(200);
        dismiss();
        // A send after the limit shows the demo alert, and dismissing it opens the Unlock form
        // instead of sending.
        press(app.sendCommand);
        assertTrue(alertText().startsWith("This demo version of the application allows you to send 3 messages."));
        dismiss();
        assertEquals("Unlock", current().getTitle());
        assertEquals(3, SmsNetwork.delivered.size());
    }

    @Test
    public void tellAFriendSmsSendsTheAppLink() throws Exception {
        choose("Tell-A-Friend");
        choose("Send SMS");
        ((TextBox) current()).setString("5550199");
        press(MobileRated.CMD_OK);
        assertEquals("SMS sent!", alertText());
        awaitDelivered(1);
        // The typed number 5550199 gains a leading plus in the address.
        assertEquals("sms://+5550199", delivered(0).getAddress());
        // The message body is the app's link with the kuid stored at launch, which is read back
        // through MobileRatedTest.
        assertEquals("http://www.mobilerated.com/wapdir/Application/5567/?src=sms_friend&referrer_inst_id=53759&kuid="
                + MobileRatedTest.stored()[0], delivered(0).getPayloadText());
    }
}
