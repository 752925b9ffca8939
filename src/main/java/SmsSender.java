import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
    public String number;
    public String message;
    /**
     * Starts true; run() clears it on any exception and then chooses the alert text from it.
     */
    public boolean sent = true;

    public IQHiddenSMS app;

    public SmsSender(IQHiddenSMS app, String number, String message) {
        this.number = number;
        this.message = message;
        this.app = app;
    }

    public final void startSending() {
        Thread t = new Thread(this);

        try {
            // A failure to start the thread is only printed, so no alert appears in that case.
            t.start();
        } catch (Exception e) {
            System.out.println("Error starting thread: " + e);
        }
    }

    public final void run() {
        try {
            String addr = "sms://" + number;

            MessageConnection c = (MessageConnection)Connector.open(addr);
            try {
                TextMessage msg = (TextMessage)c.newMessage(MessageConnection.TEXT_MESSAGE);
                msg.setPayloadText(message);
                c.send(msg);
            } finally {
                // Closed even when building or sending the message fails.
                c.close();
            }
        } catch (IllegalArgumentException e) {
            sent = false;
        } catch (Exception e) {
            sent = false;
        }

        if (sent) {
            app.showAlert("Message sent to the Phone's SMS manager. \nReceiver: " + number);
        } else {
            app.showAlert("Message not sent. Please allow the application to send messages!");
        }
    }
}
