/*
 * Roster listener that SystemInit attaches after login. It only logs roster changes: the JID
 * collections that were added, deleted or updated, and each presence change. It keeps no state and
 * has no other effect.
 */
package cn.galtevio.im.heuristic.jaxmpp;

import android.util.Log;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterListener;

public class UcRosterListener implements RosterListener {

	@Override
	public void entriesAdded(Collection<String> collection) {
		Log.i("message",collection.toString()+"我加别人为好友");
	}

	@Override
	public void entriesDeleted(Collection<String> collection) {
		Log.i("message1",collection.toString()+"我删除好友");
		
	}

	@Override
	public void entriesUpdated(Collection<String> collection) {
		Log.i("message",collection.toString());
	}

	@Override
	public void presenceChanged(Presence presence) {
		Log.i("message",presence.toString());
	}
}
