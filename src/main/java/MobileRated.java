/*
 * Shows a menu before and after the host MIDlet's own content, offering rating, tell-a-friend by
 * SMS or email, catalogue links and an update check, and tracks whether the previous run ended
 * through its own exit path. The static entry points share one instance. commandAction dispatches
 * every screen event by _state, which each show method sets before displaying its screen. Web
 * choices go through MIDlet.platformRequest with product, instance and user identifiers appended,
 * while SMS sending runs on a separate thread in run(). One RMS record holds the clean-exit flag,
 * user identifier and remembered email.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MobileRated implements CommandListener, Runnable {
    /**
     * Title used for every main menu list and for the alert popup built in showScreen.
     */
    private final static String MOBILE_RATED = "MobileRated";

    /**
     * Name of the RMS store holding the single record written by saveRecordStore.
     */
    private final static String RECORD_STORE_NAME = "kal_mr16";

    private final static String _XL_LANG = "en";

    /**
     * Host prefix placed before the domain when the constructor builds _mr_server.
     */
    private final static String _XL_LANG_DOMAIN = "www";

    private final static String XL_OK_CMD_TEXT = "OK";

    private final static String XL_CANCEL_CMD_TEXT = "Cancel";

    private final static String XL_RATE_CHOICE = "Rate It [link]";

    private final static String XL_TELL_A_FRIEND_CHOICE = "Tell-A-Friend";

    private final static String XL_GAMES_CHOICE = "More Free Games";

    private final static String XL_APPS_CHOICE = "More Free Apps";

    private final static String XL_OTHER_CHOICE = "Cool Stuff [link]";

    private final static String XL_CHECK_FOR_LATEST_CHOICE = "Latest Version? [link]";

    private final static String XL_CONTINUE_CHOICE = "Start";

    private final static String XL_EXIT_CHOICE = "Exit";

    private final static String XL_BACK_CHOICE = "Back";

    private final static String XL_TELL_A_FRIEND_SMS_CHOICE = "Send SMS";

    private final static String XL_TELL_A_FRIEND_EMAIL_CHOICE = "Send Email";

    private final static String XL_FEATURED_CHOICE = "Featured [link]";

    private final static String XL_NEW_CHOICE = "New [link]";

    private final static String XL_TOP_RATED_CHOICE = "Top Rated [link]";

    private final static String XL_POPULAR_CHOICE = "Most Popular [link]";

    private final static String XL_CATEGORIES_CHOICE = "By Category [link]";

    private final static String XL_SEARCH_CHOICE = "Search [link]";

    private final static String XL_FREE_GAMES_TITLE = "Free Games";

    private final static String XL_FREE_APPS_TITLE = "Free Apps";

    private final static String XL_PLEASE_WAIT_TITLE = "PLEASE WAIT";

    private final static String XL_SENDING_SMS_TEXT = "Sending SMS to";

    private final static String XL_SENDING_EMAIL = "Sending email!";

    private final static String XL_PHONE_NUMBER_TITLE = "PHONE #";

    private final static String XL_SEND_EMAIL_TITLE = "SEND EMAIL:";

    private final static String XL_TO_TEXT = "To";

    private final static String XL_FROM_TEXT = "From (optional)";

    private final static String XL_TELL_A_FRIEND_TITLE = "TELL A FRIEND";

    private final static String XL_SMS_SENT_TEXT = "SMS sent!";

    private final static String XL_SMS_NOT_SENT_TEXT = "SMS not sent.";

    private final static String XL_ERROR_TEXT = "Error:";

    private final static String XL_ERROR_TITLE = "ERROR";

    private final static String XL_SORRY_ERROR_TEXT = "Sorry, an error has occurred. Please try again later.";

    /**
     * Shared OK and Cancel commands; commandAction tells them apart by identity, as in pCommand ==
     * CMD_OK.
     */
    public final static Command CMD_OK = new Command(XL_OK_CMD_TEXT, Command.OK, 0);

    public final static Command CMD_CANCEL = new Command(XL_CANCEL_CMD_TEXT, Command.CANCEL, 1);

    /**
     * commandAction looks up the selected index in this same array and compares the result by
     * reference against the XL_ constants, so entries must be those constants and not copies of
     * their text.
     */
    private final static String[] START_MAIN_MENU_CHOICES = { XL_CONTINUE_CHOICE, XL_RATE_CHOICE,
            XL_TELL_A_FRIEND_CHOICE, XL_GAMES_CHOICE, XL_APPS_CHOICE, XL_OTHER_CHOICE, XL_CHECK_FOR_LATEST_CHOICE,
            XL_EXIT_CHOICE };

    /**
     * Shown once _endAfterExit is set, with Exit first and no Start entry; because its order
     * differs from the start menu, the index lookup must use whichever array show() used.
     */
    private final static String[] END_MAIN_MENU_CHOICES = { XL_EXIT_CHOICE, XL_RATE_CHOICE, XL_TELL_A_FRIEND_CHOICE,
            XL_GAMES_CHOICE, XL_APPS_CHOICE, XL_OTHER_CHOICE, XL_CHECK_FOR_LATEST_CHOICE };

    private final static String[] TELL_A_FRIEND_MENU_CHOICES = { XL_TELL_A_FRIEND_SMS_CHOICE,
            XL_TELL_A_FRIEND_EMAIL_CHOICE, XL_BACK_CHOICE };

    /**
     * Shared by the games and apps sub-menus; the first six entries map by index onto
     * GAMES_MENU_URLS or APPS_MENU_URLS, and Back at index six has no URL and is handled before
     * any lookup.
     */
    private final static String[] GAMES_MENU_CHOICES = { XL_FEATURED_CHOICE, XL_NEW_CHOICE, XL_TOP_RATED_CHOICE,
            XL_POPULAR_CHOICE, XL_CATEGORIES_CHOICE, XL_SEARCH_CHOICE, XL_BACK_CHOICE };

    /**
     * Paths appended to _mr_server; each already carries a query string, so commandAction adds
     * further parameters starting with "&".
     */
    private final static String[] GAMES_MENU_URLS = { "/wapdir/Applications/Games/?sort=Featured",
            "/wapdir/Applications/Games/?sort=New", "/wapdir/Applications/Games/?sort=Rating",
            "/wapdir/Applications/Games/?sort=Popularity", "/wap/filters.html?ptype=Application&rcat=Games",
            "/wap/index.html?gnor=search" };

    private final static String[] APPS_MENU_URLS = { "/wapdir/Applications/Apps/?sort=Featured",
            "/wapdir/Applications/Apps/?sort=New", "/wapdir/Applications/Apps/?sort=Rating",
            "/wapdir/Applications/Apps/?sort=Popularity", "/wap/filters.html?ptype=Application&rcat=Apps",
            "/wap/index.html?gnor=search" };

    /**
     * Current screen, one of the *_STATE constants below; commandAction reads it to decide how to
     * treat an event, and each show method sets it before displaying.
     */
    private int _state;

    private static final int INITIAL_STATE = 0;

    private static final int ERROR_STATE = 1;

    private static final int MENU_STATE = 2;

    private static final int SMS_WAIT_STATE = 3;

    private static final int ENTER_SMS_NUMBER_STATE = 4;

    private static final int ENTER_EMAIL_STATE = 5;

    private static final int GAMES_MENU_STATE = 6;

    private static final int APPS_MENU_STATE = 7;

    private static final int TELL_A_FRIEND_MENU_STATE = 8;

    private MIDlet _midlet;

    private String _mr_server;

    /**
     * Id of the stored record; -1 means none exists yet, so saveRecordStore adds one and keeps the
     * new id here.
     */
    private int _recordId;

    // unique identifier for the user
    private String _kuid;

    // user's email address
    private String _thisEmail;

    /**
     * Clean-exit flag read from the store, left true when no record is read.
     */
    private boolean _lastTerminationNormal;

    /**
     * Value written to the store; false while running, so a run ending without saveExit leaves
     * false behind.
     */
    private boolean _thisTerminationNormal;

    /**
     * One-shot message: the next showScreen call shows it as an alert over the new screen and then
     * clears it.
     */
    private String _alertString;

    private Image _alertImage;

    /**
     * Single shared instance used by the static mr_ methods; saveExit clears it, after which
     * mr_startApp would create a new one.
     */
    private static MobileRated _mobileRated = null;

    /**
     * Selects END_MAIN_MENU_CHOICES over START_MAIN_MENU_CHOICES both in show() and in
     * commandAction's index lookup.
     */
    private boolean _endAfterExit;

    private String _smsNumber;

    /**
     * Set when an SMS send starts and cleared by Cancel on the wait screen; run() only replaces
     * the screen while it is still true.
     */
    private boolean _waitingForSms;

    /**
     * Product and instance identifiers placed into every outgoing link and into the SMS text.
     */
    public int _productId = 5567;

    public int _instanceId = 53759;

    /**
     * Creates the shared instance and shows the start menu, returning 1; a later call while the
     * instance exists shows nothing and returns 2.
     */
    public static int mr_startApp(MIDlet pMidlet) {
        if (_mobileRated == null) {
            _mobileRated = new MobileRated(pMidlet);
            _mobileRated._endAfterExit = false;
            _mobileRated.show();
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * A conditional destroy request brings up the end menu and returns true; an unconditional one
     * records a clean exit, drops the shared instance and returns false. Both paths use the shared
     * instance directly, so mr_startApp must have run first.
     */
    public static boolean mr_destroyApp(boolean pUnconditional) {
        if (!pUnconditional) {
            _mobileRated._endAfterExit = true;
            _mobileRated.show();
            return true;
        }

        if (pUnconditional) {
            _mobileRated.saveExit();
        }

        return false;
    }

    /**
     * Shows the end menu rather than ending at once, and returns true.
     */
    public static boolean mr_notifyDestroyed() {
        _mobileRated._endAfterExit = true;
        _mobileRated.show();
        return true;
    }

    public void removed_callStartApp() {
    }

    public void removed_callDestroyApp2(boolean pUnconditional) {
    }

    // PUBLIC FUNCTIONS
    public MobileRated(MIDlet pMidlet) {
        // In INITIAL_STATE any command simply shows the menu.
        _state = INITIAL_STATE;

        // make sure we'll create a new record
        _recordId = -1;
        _kuid = new String("");
        _thisEmail = new String("");

        _lastTerminationNormal = true;
        _thisTerminationNormal = false;
        _endAfterExit = false;
        _waitingForSms = false;

        _midlet = pMidlet;
        _mr_server = "http://" + _XL_LANG_DOMAIN + ".mobilerated.com";

        // readRecordStore may overwrite _recordId, _kuid, _thisEmail and _lastTerminationNormal;
        // failures are only printed, leaving the defaults set above.
        try {
            // read record store and add this termination to the record store
            readRecordStore();

            // we will assume the user doesn't press Exit from now on
            if (_lastTerminationNormal) {
                // Storing false now means the next start finds false unless saveExit stores true
                // first; when the last run already ended abnormally the stored flag is already
                // false, so no write is needed.
                _thisTerminationNormal = false;
                saveRecordStore();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces whatever is on screen with the main list; IMPLICIT lists report a selection as
     * List.SELECT_COMMAND, which commandAction checks.
     */
    public final void show() {
        _state = MENU_STATE;

        List list;
        if (_endAfterExit) {
            list = new List(MOBILE_RATED, Choice.IMPLICIT, END_MAIN_MENU_CHOICES, null);
        } else {
            list = new List(MOBILE_RATED, Choice.IMPLICIT, START_MAIN_MENU_CHOICES, null);
        }
        showScreen(list);
    }

    /**
     * Marks this run as a clean exit, persists it and drops the shared instance; commandAction
     * follows it with notifyDestroyed to end the application.
     */
    private final void saveExit() {
        // save the fact that we terminated normally
        _thisTerminationNormal = true;
        try {
            saveRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        _mobileRated = null;
    }

    /**
     * Writes the flag, user id and email in that order, and readRecordStore must read them back in
     * the same order. While _recordId is -1 a new record is added and its id kept, so later calls
     * rewrite that record rather than adding more.
     */
    public final void saveRecordStore() throws Exception {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        RecordStore rs = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeBoolean(_thisTerminationNormal);
            dos.writeUTF(_kuid);
            dos.writeUTF(_thisEmail);

            byte[] bytes = baos.toByteArray();
            baos.close();
            dos.close();

            // true creates the store when it does not exist yet.
            rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);

            if (_recordId == -1) {
                _recordId = rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(_recordId, bytes, 0, bytes.length);
            }
        } finally {
            // Closing is attempted even when writing failed; a close error is swallowed so it
            // cannot replace the original exception.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
                // no nothing...
            }
        }
    }

    /**
     * Loads the first record of the store into the fields, or creates the store on first run.
     */
    public final void readRecordStore() throws Exception {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        RecordStore rs = null;
        try {
            // false makes a missing store throw RecordStoreNotFoundException, which leads to the
            // first-run path below.
            rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);

            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            // there should only be one record in the store
            if (re.numRecords() > 0) {
                // The store is expected to hold one record, so only the first enumerated id is
                // read and remembered for later rewrites.
                _recordId = re.nextRecordId();

                bais = new ByteArrayInputStream(rs.getRecord(_recordId));
                dis = new DataInputStream(bais);

                _lastTerminationNormal = dis.readBoolean();
                _kuid = dis.readUTF();
                _thisEmail = dis.readUTF();

            }

            bais.close();
            dis.close();
        } catch (RecordStoreNotFoundException ex) {
            // First run: the user id is the current time in milliseconds, a dash and a random
            // remainder; Java's % keeps the sign, so the remainder lies between -9998 and 9998 and
            // may be negative. saveRecordStore then creates the store and its record.
            _kuid = "" + System.currentTimeMillis() + "-" + (new Random().nextInt() % 9999);
            saveRecordStore();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
                // no nothing...
            }
        }
    }

    // EVENT LISTENERS
    public final void commandAction(Command pCommand, Displayable pDisplayable) {
        // Any exception from a handler, including record store failures, reaches the catch below
        // and switches to the error screen.
        try {
            if (_state == INITIAL_STATE) {
                show();
            } else if (_state == ERROR_STATE) {
                // exit if something went wrong...
                callDestroyApp2(true);
            } else if (_state == MENU_STATE) {
                // Only list selections act here; other commands leave the menu unchanged.
                if (pCommand == List.SELECT_COMMAND) {
                    String choice;
                    if (_endAfterExit) {
                        choice = END_MAIN_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
                    } else {
                        choice = START_MAIN_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
                    }

                    // Reference comparison works because choice was taken from the constant arrays
                    // themselves.
                    if (choice == XL_CHECK_FOR_LATEST_CHOICE) {
                        // platformRequest returns true when the MIDlet must exit before the
                        // platform can open the link, so only then is a clean exit saved and the
                        // application ended; on false the menu stays.
                        if (_midlet.platformRequest(_mr_server + "/wapdir/Application/" + _productId + "/"
                                + "?src=check_latest&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid)) {
                            saveExit();
                            _midlet.notifyDestroyed();
                        }
                    } else if (choice == XL_GAMES_CHOICE || choice == XL_APPS_CHOICE) {
                        String title;
                        if (choice == XL_GAMES_CHOICE) {
                            _state = GAMES_MENU_STATE;
                            title = XL_FREE_GAMES_TITLE;
                        } else {
                            _state = APPS_MENU_STATE;
                            title = XL_FREE_APPS_TITLE;
                        }

                        // Games and apps share one choice list; _state set above records which URL
                        // table applies.
                        showScreen(new List(title, Choice.IMPLICIT, GAMES_MENU_CHOICES, null));
                    } else if (choice == XL_RATE_CHOICE) {
                        String url = _mr_server + "/wap/review_edit.html?product_id=" + _productId + "&instance_id="
                                + _instanceId;
                        if (_midlet.platformRequest(url)) {
                            saveExit();
                            _midlet.notifyDestroyed();
                        }
                    } else if (choice == XL_OTHER_CHOICE) {
                        String url = _mr_server + "/wap/other.html?referrer_inst_id=" + _instanceId + "&kuid=" + _kuid;
                        if (_midlet.platformRequest(url)) {
                            saveExit();
                            _midlet.notifyDestroyed();
                        }
                    } else if (choice == XL_TELL_A_FRIEND_CHOICE) {
                        showTellAFriendMenu();
                    } else if (choice == XL_CONTINUE_CHOICE) {
                        // Hands control to the host MIDlet through callStartApp.
                        callStartApp();
                    } else if (choice == XL_EXIT_CHOICE) {
                        saveExit();
                        _midlet.notifyDestroyed();
                    }

                 }
            } else if (_state == TELL_A_FRIEND_MENU_STATE) {
                if (pCommand == List.SELECT_COMMAND) {
                    // Index 0 picks SMS and 1 email; any other index, here only Back, returns to
                    // the main menu.
                    String choice = TELL_A_FRIEND_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
                    if (choice == XL_TELL_A_FRIEND_SMS_CHOICE) {
                        showTellAFriendSmsScreen();
                    } else if (choice == XL_TELL_A_FRIEND_EMAIL_CHOICE) {
                        showTellAFriendEmailScreen();
                    } else {
                        // Back
                        show();
                    }
                }
            } else if (_state == GAMES_MENU_STATE || _state == APPS_MENU_STATE) {
                if (pCommand == List.SELECT_COMMAND) {
                    // Index 6 is Back; indices 0 to 5 index the URL table for the current state.
                    // Example: index 1 in the apps menu gives _mr_server +
                    // "/wapdir/Applications/Apps/?sort=New" followed by the referrer and kuid
                    // parameters.
                    String choice = GAMES_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
                    if (choice == XL_BACK_CHOICE) {
                        show();
                    } else {
                        String url = _mr_server;
                        if (_state == GAMES_MENU_STATE) {
                            url += GAMES_MENU_URLS[((List) pDisplayable).getSelectedIndex()];
                        } else {
                            url += APPS_MENU_URLS[((List) pDisplayable).getSelectedIndex()];
                        }
                        url += "&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid;
                        if (_midlet.platformRequest(url)) {
                            saveExit();
                            _midlet.notifyDestroyed();
                        }
                    }
                }
            } else if (_state == ENTER_SMS_NUMBER_STATE) {
                // Any command other than OK, here Cancel, returns to the menu.
                if (pCommand == CMD_OK) {
                    TextBox screen = (TextBox) pDisplayable;
                    _smsNumber = screen.getString();

                    // The state changes before the thread starts so that run() sees SMS_WAIT_STATE
                    // and a Cancel on the wait screen reaches the SMS_WAIT_STATE branch.
                    _state = SMS_WAIT_STATE;

                    Form waitScreen = new Form(XL_PLEASE_WAIT_TITLE);
                    waitScreen.append(XL_SENDING_SMS_TEXT + " " + _smsNumber + "...");
                    waitScreen.addCommand(CMD_CANCEL);
                    showScreen(waitScreen);

                    _waitingForSms = true;
                    // Sending runs on its own thread so this callback returns and the wait
                    // screen's Cancel stays usable.
                    new Thread(this).start();
                } else {
                    // Back
                    show();
                }
            } else if (_state == ENTER_EMAIL_STATE) {
                if (pCommand == CMD_OK) {
                    Form form = (Form) pDisplayable;
                    // Items 0 and 1 are the To and From fields, in the order
                    // showTellAFriendEmailScreen appends them.
                    TextField toField = ((TextField) form.get(0));
                    TextField fromField = ((TextField) form.get(1));
                    // A blank To field does nothing and leaves the form on screen.
                    if (toField.getString().trim().length() > 0) {
                        String url = _mr_server + "/wap/email.html?to=" + toField.getString().trim();
                        if (fromField.getString().trim().length() > 0) {
                            // A non-blank From address replaces the remembered one and is
                            // persisted below, so the next email form starts with it filled in.
                            _thisEmail = fromField.getString().trim();
                            url += "&from=" + _thisEmail;
                        }

                        url += "&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid;
                        if (_midlet.platformRequest(url)) {
                            saveExit();
                            _midlet.notifyDestroyed();
                        }

                        // Runs whether or not platformRequest asked for an exit.
                        saveRecordStore();

                        // The sending message appears as an alert over the main menu through
                        // showScreen.
                        _alertString = XL_SENDING_EMAIL;
                        show();
                    }
                } else {
                    // Back
                    show();
                }
            } else if (_state == SMS_WAIT_STATE) {
                // Cancel
                _waitingForSms = false;
                // Clearing the flag first keeps the sending thread from replacing whatever screen
                // is current when it finishes.
                show();
            } else {
                // Any other state falls back to the main menu.
                show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Switches to ERROR_STATE, where the next command calls callDestroyApp2(true).
            showErrorScreen(e);
        }
    }

    private final void showTellAFriendSmsScreen() {
        _state = ENTER_SMS_NUMBER_STATE;
        // Phone number entry is limited to 20 characters; run() later puts "+" in front of it.
        TextBox screen = new TextBox(XL_PHONE_NUMBER_TITLE, "", 20, TextField.PHONENUMBER);
        screen.addCommand(CMD_OK);
        screen.addCommand(CMD_CANCEL);

        showScreen(screen);
    }

    private final void showTellAFriendEmailScreen() {
        _state = ENTER_EMAIL_STATE;
        Form screen = new Form(XL_SEND_EMAIL_TITLE);
        screen.append(new TextField(XL_TO_TEXT, "", 50, TextField.EMAILADDR));
        // The From field starts with the remembered email.
        screen.append(new TextField(XL_FROM_TEXT, _thisEmail, 50, TextField.EMAILADDR));

        screen.addCommand(CMD_OK);
        screen.addCommand(CMD_CANCEL);

        showScreen(screen);
    }

    private final void showTellAFriendMenu() {
        _state = TELL_A_FRIEND_MENU_STATE;
        List list = new List(XL_TELL_A_FRIEND_TITLE, Choice.IMPLICIT, TELL_A_FRIEND_MENU_CHOICES, null);
        // Wrapping lets longer entries show in full.
        list.setFitPolicy(Choice.TEXT_WRAP_ON);
        showScreen(list);
    }

    /**
     * Executed by the thread started from commandAction; it does nothing unless _state is still
     * SMS_WAIT_STATE when the thread begins.
     */
    public void run() {
        if (_state == SMS_WAIT_STATE) {
            try {
                String addr = "sms://+" + _smsNumber;
                MessageConnection sender = (MessageConnection) Connector.open(addr);
                try {
                    TextMessage msg = (TextMessage) sender.newMessage(MessageConnection.TEXT_MESSAGE);
                    // The message text is a link to the product page carrying the referrer and
                    // kuid parameters.
                    msg.setPayloadText(_mr_server + "/wapdir/Application/" + _productId + "/"
                            + "?src=sms_friend&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid);
                    sender.send(msg);
                } finally {
                    // The connection is closed even when building or sending the message fails.
                    sender.close();
                }

                // If the user cancelled meanwhile, the result is dropped without a screen change.
                if (_waitingForSms) {
                    _alertString = XL_SMS_SENT_TEXT;
                    show();
                }
            } catch (Exception ex) {
                if (_waitingForSms) {
                    // The failure text ends with the exception message.
                    _alertString = XL_SMS_NOT_SENT_TEXT + "\n" + XL_ERROR_TEXT + " " + ex.getMessage();
                    show();
                }
            }
        }
    }

    private final void showErrorScreen(Exception ex) {
        _state = ERROR_STATE;
        ex.printStackTrace();
        Form errorForm = new Form(XL_ERROR_TITLE);
        errorForm.append(XL_SORRY_ERROR_TEXT);
        errorForm.addCommand(CMD_OK);
        showScreen(errorForm);
    }

    private final void showScreen(Displayable pDisplayable) {
        // Every screen gets this object as listener, so all commands reach commandAction.
        pDisplayable.setCommandListener(this);
        if (_alertString == null) {
            Display.getDisplay(_midlet).setCurrent(pDisplayable);
        } else {
            // With Alert.FOREVER the alert stays until dismissed; setting pDisplayable first makes
            // it the screen shown after the alert, and clearing the fields makes the message
            // one-shot.
            Alert alert = new Alert(MOBILE_RATED, _alertString, _alertImage, null);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(_midlet).setCurrent(pDisplayable);
            Display.getDisplay(_midlet).setCurrent(alert);
            _alertString = null;
            _alertImage = null;
        }
    }

    /**
     * Hands control to the host MIDlet, cast to IQHiddenSMS, calling old_con and then old_sa.
     */
    public final void callStartApp() throws MIDletStateChangeException {
        ((IQHiddenSMS) _midlet).old_con();
        ((IQHiddenSMS) _midlet).old_sa();
    }

    /**
     * Forwards to the host MIDlet's destroyApp2.
     */
    public final void callDestroyApp2(boolean b) {
        ((IQHiddenSMS) _midlet).destroyApp2(b);
    }
}
