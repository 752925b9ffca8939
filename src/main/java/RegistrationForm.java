/*
 * Form for unlocking the application with a code: it shows a request code from
 * LicenseState.getSeed() and a numeric personal code field, and handles Reset, Unlock and Exit
 * itself. Unlock passes the entered code to LicenseState.verify and reads the outcome from
 * LicenseState.isInvalid; success sets the host's registered flag and returns to the main form,
 * while failure shows an alert and then this form again.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class RegistrationForm extends Form implements CommandListener {
    private Command resetCommand;
    private Command unlockCommand;
    private Command exitCommand;

    private TextField requestCodeField;
    private TextField personalCodeField;

    public IQHiddenSMS app;

    public RegistrationForm(String title, IQHiddenSMS app) {
        super(title);

        this.app = app;

        // Lower priority values rank first, so Unlock is placed ahead of Reset and Exit.
        resetCommand = new Command("Reset", Command.OK, 2);
        unlockCommand = new Command("Unlock", Command.OK, 1);
        exitCommand = new Command("Exit", Command.OK, 3);

        requestCodeField = new TextField("Request code:", LicenseState.getSeed(), 10, TextField.ANY);
        // The personal code allows at most 10 decimal characters.
        personalCodeField = new TextField("Personal code:", "", 10, TextField.DECIMAL);

        addCommand(resetCommand);
        addCommand(unlockCommand);
        addCommand(exitCommand);

        append("www.shop.example");
        append(requestCodeField);
        append(personalCodeField);

        setCommandListener(this);

        // Marks the host as being in state 2 while this form is in use.
        this.app.state = 2;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == resetCommand) {
	        // Reset puts a fresh request code in place and clears the entered code.
	        requestCodeField.setString(LicenseState.getSeed());
	        personalCodeField.setString("");
	        return;
	    }

	    if (command == exitCommand) {
	        System.out.println("AICI");
	        app.showMainForm();
	        return;
	    }

	    if (command == unlockCommand) {
	        LicenseState.verify(personalCodeField.getString());

		    if (!LicenseState.isInvalid()) {
	            app.registered = true;
	            showMessage("Thank you for registering this application! We hope you enjoy it!", true);
	            return;
            }

	        showMessage("Incorrect data, please go to www.shop.example and purchase the registration code!", false);
	    }
    }

    private void showMessage(String message, boolean success) {
        // The alert is only used on failure; on success the message goes to app.showMainForm
        // instead.
        Alert dialog = new Alert("IQ Hidden SMS", message, null, AlertType.INFO);
	    dialog.setTimeout(Alert.FOREVER);

	    if (success) {
	        app.showMainForm(message);
	    } else {
	        // Shows the alert and returns to this form once it is dismissed.
	        app.display.setCurrent(dialog, this);
	    }
    }
}
