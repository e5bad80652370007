package app.formatter;

public class DictdFormat extends TextFormatter {

    @Override
    public String format(String name,String[] entries) {
		int len = entries.length;

		// Format each entry, then join the results
		String[] wrapped = new String[len];
		for(int i=0; i < len; i++){
			wrapped[i] = formatEntry(entries[i]);
		}

		return joinWithBreaks(wrapped);
    }

    @Override
    public String getName() {
		return "DICTD";
    }

    public String formatEntry(String entry) {
	int firstBreak = entry.indexOf("\n");
		// First line is formatted as the title, the rest follows after a line break
	if(firstBreak != -1){
	    // Escaping runs before wrapTitle so the title markup survives; only the first newline
	    // splits, and later ones stay in the body.
	    String first = wrapTitle(escapeHtml(entry.substring(0,firstBreak)));
	    String rest = escapeHtml(entry.substring(firstBreak+1));
	    return first+"<br>"+rest;
	}else{
	    // An entry without a newline gets no title.
	    return escapeHtml(entry);
	}
    }
}
