/*
 * Smack message listener that only logs each received message's sender and body, joined by ||, and
 * does nothing else.
 */
package cn.galtevio.im.heuristic.jaxmpp;

import android.util.Log;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

public class TaxiMultiListener implements MessageListener {

    @Override
    public void processMessage(Message message) {
        String body = message.getBody();
        Log.i("收到消息1",message.getFrom() + "||" + body);
    }
}
