/*
 * Wraps Smack roster lookups and removal in static helpers that take the caller's Roster and hold
 * no state. The three getters copy the roster's groups, one group's entries, or all entries into
 * new ArrayLists. removeUser deletes one entry by bare JID and reports failure as false instead of
 * throwing.
 */
package cn.galtevio.im.heuristic.jaxmpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;

/**
 * <p>类描述：(Roster公共推荐方法)</p>
 */
public class RosterUtils {

	/**
	 * 获取所有分组
	 * 
	 * @return 分组列表
	 */
	public static List<RosterGroup> getGroups(Roster roster){
		// Copies the groups into an ArrayList so callers get an indexable List rather than the
		// roster's Collection.
		List<RosterGroup> groups = new ArrayList<RosterGroup>();
		Collection<RosterGroup> rosterGroup = roster.getGroups();
		for(RosterGroup group: rosterGroup){
			groups.add(group);
		}
		return groups;
	}
	
	public static List<RosterEntry> getEntriesByGroup(Roster roster,String groupName){
		List<RosterEntry> rosterEntries = new ArrayList<RosterEntry>();
		// Smack's getGroup returns null for a name with no group, so an unknown groupName throws
		// NullPointerException here.
		Collection<RosterEntry> entries = roster.getGroup(groupName).getEntries();  
        Iterator<RosterEntry> iterator = entries.iterator(); 
        while (iterator.hasNext()) {
        	rosterEntries.add(iterator.next());
        }
        return rosterEntries;
	}
	public static List<RosterEntry> getEntrieList(Roster roster){
		 List<RosterEntry> rosterEntries = new ArrayList<RosterEntry>();
         Collection<RosterEntry> entries = roster.getEntries();  
         Iterator<RosterEntry> iterator = entries.iterator();  
         while (iterator.hasNext()) {
         	rosterEntries.add(iterator.next());
         }
         return rosterEntries;
	}
	public static boolean removeUser(Roster roster,String jid){
		try {
			if(StringUtils.isNotEmpty(jid)){
				// Keeps only the text before the first slash, e.g. u@host/phone becomes u@host,
				// because roster entries are keyed by bare JID.
				jid = jid.split("/")[0];
			}
			RosterEntry user = roster.getEntry(jid);
			System.out.println("删除好友："+jid);
			System.out.println("User."+(roster.getEntry(jid)==null));
			// Any exception from lookup or removal is printed and turned into false; true only
			// means removeEntry returned without throwing.
			roster.removeEntry(user);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
