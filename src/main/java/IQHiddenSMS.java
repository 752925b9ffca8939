/*
 * Lets the user enter 1 to 20 phone numbers and one message, then sends that message to each
 * number through SmsSender. It keeps a running sent count in a record store, and refuses to start
 * a send once 3 messages have been counted unless LicenseState.isInvalid() returned false.
 * startApp asks MobileRated whether to run old_con then old_sa, or old_sa alone; old_con must run
 * first because old_sa uses the form and commands it creates. The state field records which screen
 * the shared commands act on: 1 for the main form, 2 for the recipient count form.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class IQHiddenSMS extends MIDlet implements CommandListener
  , ItemStateListener {

    public Form mainForm;
    public Form recipientForm;
    public RegistrationForm unlockForm;
    public SettingsStore recordStore;
    public Vector recipientFields;
    public TextField recipientCountField
                      , phoneField
                            , messageField;
    public Command exitCommand
            , sendCommand
                    , resetCommand, unlockCommand, recipientsCommand
                            , okCommand;

    public Display display;
    public int recipientCount;
    /**
     * 1 while the main form is in use, 2 after showRecipientCountForm; commandAction reads it to
     * decide what Exit means.
     */
    public int state;
    public int sentCount;
    public boolean registered;
    /**
     * Set by sendMessage on empty input so the send loop in commandAction stops before counting
     * that entry.
     */
    public boolean aborted;


    /**
     * Builds the main form, message field and commands, and zeroes the counters; recipientCount
     * starts at 0 so the later setRecipientCount(1) adds exactly one phone field.
     */
    public void old_con() {
        mainForm = new Form("IQ Hidden SMS");
        recipientFields = new Vector();
        messageField = new TextField("Message", "", 1000, TextField.ANY);
        exitCommand = new Command("Exit",
                Command.OK, 7);
        sendCommand = new Command("Send",
                Command.SCREEN, 4);
        resetCommand = new Command("Reset",
                Command.BACK, 8);
        unlockCommand = new Command("Unlock", Command.CANCEL, 8);
        recipientsCommand = new Command("Number Of Recipients",
                Command.SCREEN, 8);
        okCommand = new Command("OK", Command.SCREEN, 4);
        display = Display.getDisplay(this);
        recipientCount = 0;
        state = 1;
        sentCount = 0;
        aborted = false;
    }

    public void old_sa() {
        mainForm.setItemStateListener(this);

        mainForm.addCommand(exitCommand);
        mainForm.addCommand(sendCommand);
        mainForm.addCommand(resetCommand);
        mainForm.addCommand(recipientsCommand);


        // Loaded before any send so the 3-message limit in commandAction sees the stored count.
        loadSentCount();

        registered = !LicenseState.isInvalid();


        if (!registered) {
            mainForm.addCommand(unlockCommand);
        }



        // Going from 0 to 1 adds the first phone field, builds the form, registers this object as
        // command listener and shows the form.
        setRecipientCount(1);



    }


    /**
     * Reads the first setting from store "IQ03RG2"; the text "-1" means no count has been saved
     * and maps to 0, any other value is parsed as an int.
     */
    private void loadSentCount() {

        Vector settings = null;

        try {
            recordStore = new SettingsStore();
            recordStore.open("IQ03RG2", 1);
            settings = recordStore.getSettings();
        } catch (Exception exception) {
            System.out.println("Error RMS " + exception);
        }

        String sent = settings.elementAt(0).toString();

        System.out.println("SENT MESSAGES" + sent);

        if (sent.equals("-1")) {
            sentCount = 0;
        } else {
            //parsing sent messages
            sentCount = Integer.parseInt(sent);
        }

        recordStore.close();
        recordStore = null;

    }

    /**
     * Writes a one-element Vector holding the count as decimal text, the same shape loadSentCount
     * reads back.
     */
    private void saveSentCount() {

        Vector settings = new Vector();


        settings.addElement(String.valueOf(sentCount));

        try {
            recordStore = new SettingsStore();
            recordStore.open("IQ03RG2", 1);
            recordStore.setSettings(settings);
        } catch (Exception exception) {
            System.out.println("Error RMS "  + exception );
        }

        recordStore.close();
        recordStore = null;

    }

    public void commandAction(Command action, Displayable current) {

        if (action == exitCommand) {
            // In state 2 Exit acts like OK, applying the typed recipient count instead of
            // quitting.
            if (state == 1) {
                exitApp();
            } else {
                onRecipientCountEntered();
            }
        } else if (action == resetCommand) {
            resetFields();
        } else if (action == sendCommand) {


            // Cleared on each send so an earlier rejected entry does not block this one.
            aborted = false;
            // The limit is checked once before the loop, so with sentCount 2 and 5 recipients all
            // 5 are sent and the count ends at 7.
            if (registered || sentCount < 3) {
                for (int i = 0; i < this.recipientCount; ++i) {
                    if (aborted) {
                        return;
                    } else {
                        String recipient = ((TextField) recipientFields.elementAt(i)).getString();
                        sendMessage(recipient, messageField.getString());
                        // An empty number or message stops the loop before the count rises;
                        // recipients earlier in the list were already sent.
                        if (aborted) return;
                        sentCount++;
                        // Saving after every message keeps the stored count current if the loop
                        // stops partway.
                        saveSentCount();
                        System.out.println("Trimit catre:" + recipient );

                    }
                }

            } else {

                showUnlockForm("This demo version of the application allows you to send 3 messages. To remove this restriction please visit www.vendor.example and purchase the registration code. ");
            }

        } else if (action == recipientsCommand) {
            showRecipientCountForm();
        } else if (action == okCommand) {
            onRecipientCountEntered();
        } else if (action == unlockCommand) {
            showUnlockForm();
        }
    }

    /**
     * A new form is built each time, pre-filled with the current count; the two-character limit
     * allows 0 to 99, so setRecipientCount still has to reject 0 and 21 to 99.
     */
    private void showRecipientCountForm() {
        recipientForm = new Form("IQ Hidden SMS");
        recipientCountField = new TextField("Number Of Recipients 1-20:",
                String.valueOf(recipientCount), 2, TextField.NUMERIC);

        recipientForm.append(recipientCountField);

        recipientForm.addCommand(okCommand);

        recipientForm.setCommandListener(this);
        display.setCurrent(recipientForm);

        state = 2;
    }

    /**
     * Grows or shrinks recipientFields only at its end so surviving fields keep their numbers:
     * going from 3 to 5 appends two empty fields, going from 5 to 2 removes the last three. An
     * out-of-range count shows an alert and leaves the fields unchanged.
     */
    private void setRecipientCount(int newRecipientCount) {
        mainForm.setCommandListener(this);
        state = 1;

        if ((newRecipientCount < 1) || (newRecipientCount > 20)) {
            this.showAlert("Incorrect Number Of Recipients");
            return;
        }

        // With an unchanged count the form is not rebuilt, only shown again.
        if (newRecipientCount != this.recipientCount) {



            if (newRecipientCount > this.recipientCount) {
                for (int i = 0; i < newRecipientCount - this.recipientCount;
                        ++i) {
                    phoneField = new TextField("Phone Number", null, 1000,
                            TextField.PHONENUMBER);
                    this.recipientFields.addElement(phoneField);
                }
            } else {
                for (int i = 0; i < this.recipientCount - newRecipientCount;
                        ++i) {
                    this.recipientFields.removeElementAt(this.recipientFields.
                            size() - 1);
                }
            }

            this.recipientCount = newRecipientCount;

            // Cleared first because each field is appended again below, and an Item cannot be
            // appended while it already belongs to a form.
            mainForm.deleteAll();

            for (int i = 0; i < this.recipientCount; ++i) {
                ((TextField) this.recipientFields.elementAt(i)).setLabel("Phone Number " +
                        (i + 1));
                mainForm.append(((TextField) this.recipientFields.
                        elementAt(i)));
            }
            // The message field is always placed after the phone fields.
            mainForm.append(messageField);
        }
        display.setCurrent(mainForm);
    }

    /**
     * Empty or non-numeric text becomes 0, which setRecipientCount rejects with the range alert.
     */
    private void onRecipientCountEntered() {
        try {
            this.setRecipientCount(Integer.valueOf(recipientCountField.getString()).
                    intValue());
        } catch (NumberFormatException e) {
            this.setRecipientCount(0);
        }
    }

    /**
     * Drops the references, then ends through destroyApp2 and notifyDestroyed2.
     */
    private void exitApp() {
        System.out.println("ExitApp");
        mainForm = null;
        recipientFields = null;
        messageField = null;
        exitCommand = null;
        sendCommand = null;
        resetCommand = null;
        recipientsCommand = null;
        display = null;
        destroyApp2(false);
        notifyDestroyed2();
    }

    /**
     * Clears the text but keeps the number of recipient fields.
     */
    private void resetFields() {
        for (int i = 0; i < this.recipientCount; ++i) {
            ((TextField) this.recipientFields.elementAt(i)).setString("");
        }
        messageField.setString("");
    }

    private void sendMessage(String address, String message) {
        // Either value empty shows an alert and sets aborted instead of sending.
        if ((address.equals("")) || (message.equals(""))) {
            showAlert(
                    "Please enter valid data: non-empty phone number(s)and message!");
            aborted = true;
        } else {

            // SmsSender receives this MIDlet along with the address and message.
            SmsSender sender = new SmsSender(this, address, message);
            sender.startSending();
        }
    }

    public void showAlert(String message) {
        Alert alert = new Alert("IQ Hidden SMS");
        alert.setString(message);
        alert.setTimeout(Alert.FOREVER);
        // The alert stays until dismissed, then the main form returns.
        display.setCurrent(alert, mainForm);
    }

    public void showMainForm(String message) {
        state = 1;
        // Removes Unlock once registered has become true.
        if (registered) mainForm.removeCommand(unlockCommand);
        Alert alert = new Alert("IQ Hidden SMS");
        alert.setString(message);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, mainForm);
    }

    public void showMainForm() {
        mainForm.setCommandListener(this);
        // State is reset only when the main form was not already current.
        if (display.getCurrent() != mainForm) {
            display.setCurrent(mainForm);
            state = 1;
        }
        // Drops the registration form so a later unlock builds a new one.
        unlockForm = null;
    }

    /**
     * Shows the alert first, then the new registration form; unlike the no-argument version it
     * does not set that form's command listener.
     */
    public void showUnlockForm(String message) {
        Alert alert = new Alert("IQ Hidden SMS");
        alert.setString(message);
        alert.setTimeout(Alert.FOREVER);
        unlockForm = new RegistrationForm("Unlock", this);
        display.setCurrent(alert, unlockForm);
    }

    public void showUnlockForm() {
        unlockForm = new RegistrationForm("Unlock", this);
        unlockForm.setCommandListener(unlockForm);
        display.setCurrent(unlockForm);
    }

    public void itemStateChanged(Item item) {
        if (item == messageField) {


            // Shows the current length in the label, e.g. "Message (12)" for 12 characters.
            messageField.setLabel("Message (" + messageField.getString().length() + ")");


        }
    }



    protected final void startApp() throws MIDletStateChangeException {

        // A result of 0 does full setup, 2 reruns old_sa only, and any other value does nothing.
        int res = MobileRated.mr_startApp(this);
        if (res == 0) {

            old_con();

            old_sa();
        } else if (res == 2) {
            old_sa();
        }

    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {

        old_da(unconditional);
        // A true result from MobileRated refuses destruction by throwing
        // MIDletStateChangeException.
        if (MobileRated.mr_destroyApp(unconditional)) {
            throw new MIDletStateChangeException();
        }

    }


    public void old_da(boolean unconditional) throws MIDletStateChangeException {
    }


    public void pauseApp() {
    }

    /**
     * Runs old_da and ignores its exception, without consulting MobileRated.
     */
    public final void destroyApp2(boolean unconditional) {
        try {
            old_da(unconditional);
        } catch (MIDletStateChangeException exception) {
        }
    }

    public final void notifyDestroyed2() {

        // The platform notifyDestroyed is called only when MobileRated returns false.
        if (!MobileRated.mr_notifyDestroyed()) {
            notifyDestroyed();
        }
    }

}
