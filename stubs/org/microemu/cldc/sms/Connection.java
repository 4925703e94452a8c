// SMS centre stand-in. MicroEmulator's Connector opens org.microemu.cldc.<protocol>.Connection
// for a URL; its own sms:// one is a null stub, and this class, earlier on the class path, takes
// its place. It takes text messages to a phone number (optional +, digits), keeps each as
// {address, text} in `messages` and prints a line; it refuses other addresses with an IOException.
// A `delay` (ms) makes the centre slow; close() during the wait fails the send.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    public static final Vector messages = new Vector();
    public static int delay;
    private String url;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        url = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, url);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException(type);
        Text message = new Text();
        message.address = address;
        return message;
    }

    public int numberOfSegments(Message message) {
        String text = ((TextMessage) message).getPayloadText();
        return text == null || text.length() <= 160 ? 1 : (text.length() + 152) / 153;
    }

    public Message receive() throws IOException {
        throw new IOException("the centre only sends");
    }

    public synchronized void send(Message message) throws IOException {
        String number = message.getAddress();
        if (number != null && number.startsWith("sms://")) number = number.substring(6);
        int i = number != null && number.startsWith("+") ? 1 : 0;
        if (number == null || i == number.length()) throw new IOException("no number");
        for (; i < number.length(); i++) {
            if (number.charAt(i) < '0' || number.charAt(i) > '9') throw new IOException("not a phone number: " + number);
        }
        long end = System.currentTimeMillis() + delay;
        try {
            while (!closed && System.currentTimeMillis() < end) wait(end - System.currentTimeMillis());
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (closed) throw new InterruptedIOException("connection closed");
        String text = ((TextMessage) message).getPayloadText();
        messages.addElement(new String[]{number, text});
        System.out.println("SMS centre: to " + number + ": " + text);
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("the centre only sends");
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    static final class Text implements TextMessage {
        String address;
        String text;
        final Date timestamp = new Date();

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
}
