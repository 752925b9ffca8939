/*
 * Checks the IQ Hidden SMS main form and its Unlock screen. Each test starts on the main form,
 * reached through Start on the launch menu, then sets fields directly and fires commands through
 * the listeners the program set, as EmulatorTest does for a user.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class MainFormTest extends EmulatorTest {
    @Before
    public void start() throws Exception {
        // Runs after the inherited launch, since JUnit calls a superclass's @Before methods first,
        // so every test here begins on the main form.
        choose("Start");
    }

    @Test
    public void unlockRefusesAWrongCodeAndResetShowsTheRequestCodeAgain() throws Exception {
        assertNotNull(command("Unlock"));
        press(app.unlockCommand);
        Form unlock = (Form) current();
        // On the Unlock form, item 1 holds the request code the program shows and item 2 the
        // personal code the user types.
        TextField request = (TextField) unlock.get(1);
        TextField personal = (TextField) unlock.get(2);
        String seed = request.getString();
        assertTrue(seed.length() > 0);
        // The personal code is still empty here, so this unlock must fail.
        press(command("Unlock"));
        assertTrue(alertText().startsWith("Incorrect data"));
        assertFalse(app.registered);
        // A failed attempt marks the license invalid as well as leaving registered false.
        assertTrue(LicenseState.isInvalid());
        dismiss();
        // Both fields are changed so that the checks below show Reset refills the request code
        // with the same seed and empties the personal code.
        request.setString("");
        personal.setString("1");
        press(command("Reset"));
        assertEquals(seed, request.getString());
        assertEquals("", personal.getString());
        press(command("Exit"));
        assertEquals(app.mainForm, current());
    }

    @Test
    public void numberOfRecipientsRebuildsTheFormWithinOneToTwenty() throws Exception {
        press(app.recipientsCommand);
        app.recipientCountField.setString("3");
        press(app.okCommand);
        // Three recipients give four items: the fields Phone Number 1 to 3, then the message field
        // last.
        assertEquals(4, app.mainForm.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("Phone Number " + (i + 1), app.mainForm.get(i).getLabel());
        }
        assertEquals(app.messageField, app.mainForm.get(3));
        press(app.recipientsCommand);
        // A count of 21 is refused with an alert, and the form keeps the four items it had before.
        app.recipientCountField.setString("21");
        press(app.okCommand);
        assertEquals("Incorrect Number Of Recipients", alertText());
        assertEquals(4, app.mainForm.size());
    }

    @Test
    public void resetEmptiesEveryField() throws Exception {
        ((TextField) app.mainForm.get(0)).setString("5550101");
        app.messageField.setString("hello");
        press(app.resetCommand);
        assertEquals("", ((TextField) app.mainForm.get(0)).getString());
        assertEquals("", app.messageField.getString());
    }

    @Test
    public void typingTheMessageShowsItsLength() throws Exception {
        app.messageField.setString("hello");
        // Setting a field from code does not notify the form's listener, so the host's own
        // notification is called; the five characters of hello give the label Message (5).
        host(app.mainForm, "fireItemStateListener", app.messageField);
        assertEquals("Message (5)", app.messageField.getLabel());
    }
}
