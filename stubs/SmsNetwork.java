/*
 * Stand-in for the phone's SMS network (a device, not rebuilt): MicroEmulator loads it through
 * "--impl SmsNetwork" and it serves the sms:// scheme of javax.microedition.io.Connector.
 * Each text message sent is printed with its recipient and kept in SmsNetwork.delivered.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization {

    /** Every message delivered, oldest first. */
    public static final Vector delivered = new Vector();

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new SmsConnection(name);
    }

    /** A text message as the connection makes it. */
    public static class Sms implements TextMessage {
        private String address;
        private String text;
        private final Date timestamp = new Date();

        Sms(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    static class SmsConnection implements MessageConnection {
        private final String url;

        SmsConnection(String url) {
            this.url = url;
        }

        public Message newMessage(String type) {
            return newMessage(type, url);
        }

        public Message newMessage(String type, String address) {
            return new Sms(address);
        }

        public void send(Message message) throws IOException {
            Sms sms = (Sms) message;
            System.out.println("SMS to " + sms.getAddress() + ": " + sms.getPayloadText());
            delivered.addElement(sms);
        }

        public int numberOfSegments(Message message) {
            // Throws here, whereas a WMA MessageConnection returns how many segments the message
            // needs.
            throw new UnsupportedOperationException();
        }

        public Message receive() throws IOException {
            // Throws at once, whereas WMA receive blocks until a message arrives.
            throw new IOException("receiving is not served");
        }

        public void setMessageListener(MessageListener listener) throws IOException {
            throw new IOException("receiving is not served");
        }

        /**
         * Does nothing, so send still works after close, unlike WMA, which throws IOException on a
         * closed connection.
         */
        public void close() {
        }
    }
}
