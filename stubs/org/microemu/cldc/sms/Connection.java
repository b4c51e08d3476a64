/*
 * STAND-IN for the phone's SMS network and billing, not game code. It shadows the class of the
 * same name in microemu-jsr-120-2.0.3.jar (whose open() answers null): for "sms://..." URLs
 * MicroEmulator's ConnectorImpl instantiates org.microemu.cldc.sms.Connection and calls
 * ConnectionImplementation.openConnection(name, mode, timeouts).
 * send() refuses every message with IOException("refused") (unpaid billing) unless a test has
 * called setDelivering(true); setDenied(true) makes send() throw SecurityException instead
 * (permission refused). Every message send() is asked to deliver is kept in SENT as
 * {address, payload}, refused or not.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    public static final List<String[]> SENT = Collections.synchronizedList(new ArrayList<String[]>());
    private static volatile boolean delivering, denied;

    /** Tests only: true lets send() succeed. */
    public static void setDelivering(boolean on) { delivering = on; }

    /** Tests only: true makes send() throw SecurityException. */
    public static void setDenied(boolean on) { denied = on; }

    private String name;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        this.name = name;
        return this;
    }

    public Message newMessage(String type) { return newMessage(type, name); }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException(type);
        Text m = new Text();
        m.address = address;
        return m;
    }

    /**
     * This is always 1 in this stub, whatever the payload; a real MessageConnection counts the
     * segments needed, or gives 0 if the message cannot be sent.
     */
    public int numberOfSegments(Message m) { return 1; }

    public Message receive() throws IOException { throw new IOException("nothing to receive"); }

    public void send(Message m) throws IOException {
        SENT.add(new String[] {m.getAddress(), m instanceof TextMessage ? ((TextMessage) m).getPayloadText() : null});
        if (denied) throw new SecurityException("denied");
        if (!delivering) throw new IOException("refused");
    }

    public void setMessageListener(MessageListener l) {}

    public void close() {}

    static final class Text implements TextMessage {
        String address, text;
        public String getAddress() { return address; }
        public void setAddress(String a) { address = a; }
        public Date getTimestamp() { return null; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String t) { text = t; }
    }
}
