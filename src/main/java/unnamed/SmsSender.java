/*
 * Sends one SMS on a background thread and, on success, raises a counter of sent messages. A
 * second send is refused while one is in progress. Callers start a send, then poll isBusy until it
 * is false, and then read getResult. When PurchaseScreen.selectedItem is 0, each successful send
 * also writes the new count to a record store that loadCount reads back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import main.PurchaseScreen;

public final class SmsSender
implements Runnable {

    private static String address;
    private static String text;
    /**
     * Set in send before the worker thread starts and cleared in run only after result is stored,
     * so a caller who sees false also sees the finished result.
     */
    private static boolean busy = false;
    private static int result;
    // result: 0=ok, 1=permission denied, 2=I/O error

    public static int sentCount = 0;

    /**
     * A call made while busy is dropped without notice; nothing is queued.
     */
    public final void send(int contactId, String address, String text) {
        if (!busy) {
            busy = true;
            this.address = address;
            this.text = text;
            new Thread(this).start();
        }
    }

    public final void run() {
        result = sendSms(address, text);
        busy = false;
    }

    public static boolean isBusy() {
        return busy;
    }

    public static int getResult() {
        return result;
    }

    /**
     * Returns 0 on success, 1 when the platform refuses SMS permission with a SecurityException,
     * and 2 on an IOException; in every case the connection is closed in finally.
     */
    private static byte sendSms(final String address, final String text) {
        byte result = 0;
        MessageConnection smsconn = null;

        try {
            String addr = "sms://" + address;
            smsconn = (MessageConnection)Connector.open(addr);
            TextMessage txtmessage = (TextMessage)smsconn.
                    newMessage(MessageConnection.TEXT_MESSAGE);
            txtmessage.setAddress(addr);
            txtmessage.setPayloadText(text);
            smsconn.send(txtmessage);
            // Reached only when send returned without throwing, so failed sends are not counted.
            sentCount++;
            if (PurchaseScreen.selectedItem == 0) {
                saveCount(sentCount);
            }
        } catch (SecurityException ioe) {
            result = 1;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            result = 2;
        } finally {
            try {
                if (smsconn != null) {
                    smsconn.close();
                }
            } catch (IOException ioe) {
                // just ignore
            }
        }

        return result;
    }
    
    public static int loadCount() {
        int num = 0;

        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore("xue_yin_jiang_huBank", true);
            // The count is kept in record 1; an empty store, or any exception, makes this return
            // 0.
            if (rs.getNumRecords() > 0) {
                // read already existing record
                data = rs.getRecord(1);

                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                num = dis.readInt();

                bais.close();
                dis.close();
                data = null;
                rs.closeRecordStore();
                rs = null;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        return num;
    }
    
    public static void saveCount(int num) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Four bytes, big-endian, matching the readInt in loadCount.
            dos.writeInt(num);
            System.out.println("zzzzzzzzzzzzzzzzzzzzz");
            data = baos.toByteArray();

            baos.close();
            dos.close();
        } catch (Exception e) {
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("xue_yin_jiang_huBank",
                    true);
            // In a new store the first added record gets ID 1; later saves overwrite that record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);               
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
