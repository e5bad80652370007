package app.dictionary2;

import java.util.Properties;

// Provides several functions to manage and query a data-structure
// that generates context for a categorization of entities.
public class Profile {
	public String name;
	public long id;
	/**
	 * dictionaryIds and enabledFlags are parallel: entry i of one belongs to entry i of the other,
	 * and every method here keeps them the same length.
	 */
	public long[] dictionaryIds;
	public boolean[] enabledFlags;	
	public long createdOn;

	public Profile() { }
	
	public Profile(long id, String name, long[] refIds, boolean[] flags) {		
		this.id = id;
		this.name = name;
		this.dictionaryIds = refIds;
		this.enabledFlags = flags;
		this.createdOn = System.currentTimeMillis();	
	}
	
	// Adds an entry for a specified identifier with the value of the boolean 
	// parameter refEnabledFlag at the end of existing entries.
	public void addEntry(long refId, boolean refEnabledFlag) {		
		// Each call copies both arrays into new ones one longer, so adding n entries costs
		// quadratic copying.
		int length = dictionaryIds.length;
		long[] newRefs = new long[length + 1];
		
		System.arraycopy(dictionaryIds, 0, newRefs, 0, length);
		newRefs[length] = refId;
		
		this.dictionaryIds = newRefs;
		
		boolean[] newFlags = new boolean[enabledFlags.length + 1];
		length = enabledFlags.length;
		
		System.arraycopy(enabledFlags, 0, newFlags, 0, length);
		newFlags[length] = refEnabledFlag;	
		
		this.enabledFlags = newFlags;
	}
	
	// Returns a list of entries that are marked as enabled.
	public long[] getEnabledIds() {
		// A first pass counts enabled flags so the result array has exactly that length; the
		// second pass fills it in order.
		int count = 0;
		
		for (boolean flag : enabledFlags) {
			if (flag) {
				count++;
			}
		}
		
		long[] enables = new long[count];
		count = 0;
		
		for (int i = 0; i < dictionaryIds.length; i++) {
			if (enabledFlags[i]) {
				enables[count] = dictionaryIds[i];
				count++;
			}
		}
		
		return enables;
	}
	
	// Returns a boolean value that indicates whether this entry contains 
	// a specified identifier.
	public boolean containsId(long id) {		
		for (long dicId : dictionaryIds) {
			if (dicId == id) {
				return true;
			}
		}
		
		return false;
	}
	
	// Sets property values based on the values found on the prefixed set of 
	// entries located in the properties specified by props reference.
	public void loadFromProperties(Properties props, String prefix) {
		// A missing d_ key becomes -1, and any e_ value other than "yes" means disabled; a
		// malformed number throws.
		this.id = Long.parseLong(props.getProperty(prefix + "id", "-1"));
		this.name = props.getProperty(prefix + "name", "A Profile");
		
		int count = Integer.parseInt(
				props.getProperty(prefix + "dictCount", "0"));

		this.dictionaryIds = new long[count]; 
		this.enabledFlags = new boolean[count];
		
		for (int i = 0; i < dictionaryIds.length; i++) {
			this.dictionaryIds[i] = Long.parseLong(props.getProperty(
					prefix + "d_" + i, "-1"));
			this.enabledFlags[i] = props.getProperty(
					prefix + "e_" + i, "no").equals("yes");
		}	
		
		this.createdOn = Long.parseLong(props.getProperty(
				prefix + "createdOn", "-1"));
	}
	
	// Returns the index of the profile with the highest number of 
	// enabled dictionary entries. 
	public static int indexOfMostEnabled(Profile[] profiles) {
		// Returns 0 for an empty array or when no profile has an enabled entry. On a tie the
		// earliest profile wins because of the strict comparison.
		int index = 0, count = 0;
		
		for (int i = 0; i < profiles.length; i++) {
			int match = profiles[i].getEnabledIds().length;
			
			if (match > count) {
				count = match;
				index = i;
			}
		}
		
		return index;
	}
	
	// Returns the index of profile element that has the specified identifier.
	// If no valid index is returned as result of the lookup, -1 is returned.
	public static int indexOfProfileId(Profile[] profiles, long id) {
		int index = -1;
		
		for (int i = 0; i < profiles.length; i++) {
			if (profiles[i].id == id) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	// Removes every occurrence of a specified identifier from this instance. 
	public void removeAllOccurrences(long id) {
		int lastSize;
		
		// removeId drops one entry per call, so loop until the length stops shrinking.
		do {
			lastSize = dictionaryIds.length;
			
			removeId(id);
		} while(lastSize != dictionaryIds.length);
	}
	
	// Removes the last occurrence of a specified identifier from this instance.
	public final void removeId(long id) {
		int index = -1;
		
		for (int i = 0; i < dictionaryIds.length; i++) {
			if (dictionaryIds[i] == id) {
				// Remember the last matching entry.
				index = i;
			}
		}		
		
		if (index != -1) {
			long[] refs = new long[dictionaryIds.length - 1];
			boolean[] status = new boolean[enabledFlags.length - 1];
			
			// Copy range before the identified index.
			System.arraycopy(dictionaryIds, 0, refs, 0, index);
			System.arraycopy(enabledFlags, 0, status, 0, index);
			
			// Copy range after the identified index.
			System.arraycopy(dictionaryIds, index + 1, refs, index, 
					dictionaryIds.length - index - 1);			
			System.arraycopy(enabledFlags, index + 1, status, 
					index, enabledFlags.length - index - 1);
			
			dictionaryIds = refs;
			enabledFlags = status;
		}		
	}
	
	// Marks the entry associated with the specified identifier as either 
	// enabled or disabled based on the value of the enabled parameter.
	public void setEnabledForId(long id, boolean enabled) {		
		// Every matching entry is updated, not just the first.
		for (int i = 0; i < dictionaryIds.length; i++) {
			if (dictionaryIds[i] == id) {
				enabledFlags[i] = enabled;
			}
		}
	}
	
	// Generate and save properties based on this data-structure.
	public void saveToProperties(Properties props, String prefix) {
		props.setProperty(prefix + "id", String.valueOf(id));
		props.setProperty(prefix + "name", name);
		
		for (int i = 0; i < dictionaryIds.length; i++) {
			props.setProperty(prefix + "d_" + i, 
					String.valueOf(dictionaryIds[i]));
			props.setProperty(prefix + "e_" + i, 
					enabledFlags[i] ? "yes" : "no");
		}
		
		// Only keys below dictCount are read back, so stale d_ and e_ keys from a longer earlier
		// save are ignored.
		props.setProperty(prefix + "dictCount", 
				String.valueOf(dictionaryIds.length));
		
		props.setProperty(prefix + "createdOn", String.valueOf(createdOn));
	}
}
