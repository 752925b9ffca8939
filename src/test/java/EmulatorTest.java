import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** Starts IQHiddenSMS in MicroEmulator (Headless, in-process) and works its screens as a user would. */
public abstract class EmulatorTest {
    /** Every message the host reports, platformRequest URLs among them. */
    static final Vector reports = new Vector();

    static {
        Message.addListener((level, title, text, e) -> reports.addElement(text));
    }

    IQHiddenSMS app;

    @Before
    public void launch() throws Exception {
        reports.clear();
        SmsNetwork.delivered.clear();
        Headless.main(new String[] { "--appclassloader", "system", "--impl", "SmsNetwork", "IQHiddenSMS" });
        app = (IQHiddenSMS) MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the MIDlet as the host does when it is closed, so the next launch starts anew. */
    @After
    public void close() throws Exception {
        if (MIDletBridge.getMIDletAccess() != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    /** The screen shown once the host has handled the events queued so far, and those they queue. */
    Displayable current() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            CountDownLatch handled = new CountDownLatch(1);
            Display.getDisplay(app).callSerially(handled::countDown);
            handled.await(5, TimeUnit.SECONDS);
        }
        return Display.getDisplay(app).getCurrent();
    }

    /** Calls a member that the host keeps to itself, as its own event handling does. */
    static Object host(Object target, String name, Object... args) throws Exception {
        for (Class owner = target.getClass(); owner != null; owner = owner.getSuperclass()) {
            for (Method method : owner.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Fires a command on the screen shown, through the listener the program set on it. */
    void press(Command command) throws Exception {
        Displayable screen = current();
        ((CommandListener) host(screen, "getCommandListener")).commandAction(command, screen);
    }

    /** The command of the screen shown that bears this label. */
    Command command(String label) throws Exception {
        for (Object command : (Vector) host(current(), "getCommands")) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        return null;
    }

    /** Selects the entry of the list shown. */
    void choose(String entry) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                press(List.SELECT_COMMAND);
                return;
            }
        }
        throw new AssertionError(entry + " not in " + list.getTitle());
    }

    /** Waits up to five seconds for what a thread of the program or the host does. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
        }
    }

    /** Waits for a screen that a thread of the program shows. */
    Displayable await(Class kind) throws Exception {
        waitFor(() -> kind.isInstance(current()));
        return current();
    }

    String alertText() throws Exception {
        return ((Alert) await(Alert.class)).getString();
    }

    /** Dismisses the alert shown, as its OK does. */
    void dismiss() throws Exception {
        await(Alert.class);
        press(Alert.DISMISS_COMMAND);
    }
}
