package app.dictionary2;

// A simple class that holds the data describing a set of local dictionaries.
public class DictionaryData {	
	public boolean[] flags;
	public boolean[] active;
	public String[] names;		
	public int[] counts;
	public String[] labels;	
	public long[] ids;
	public int size;
	public String[] titles;
	public int[] sizes;
	public long[] dates;
	public long lastModified;
	public String[] paths;	
	public int count;
	public boolean[] selected;
	public long[] timestamps;	
	
	// Returns an index for a specified id value if one found, -1 otherwise.
	public int indexOfId(long id) {
		// Returns -1 when ids is null or holds no match; with duplicates the first index is
		// returned.
		int index = -1;
		
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				if (id == ids[i]) {
					index = i;
					break;				
				}
			}
		}
		
		return index;
	}
}
