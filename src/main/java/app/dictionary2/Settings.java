/*
 * Reads and writes application preferences in a Properties object, booleans as yes/no strings and
 * numbers as decimal text. The constructor loads at once, and saveSettings writes the same keys,
 * so saved settings reload to the same values.
 */
package app.dictionary2;

import com.miroro.fora.ForaApp;

import java.util.Properties;

// Encapsulates settings related to the entire application and its 
// current configuration.
public class Settings {
	public boolean suggestEnabled;
	public boolean wideLayout;
	public boolean nameOnTop;
	public int fontSize;			
	public boolean nightMode;
	public boolean persistentHistory;	
	public int popupSize;
	
	public Settings(Properties props) {
		loadSettings(props);
	}
	
	// Loads settings from the specified object instance's properties.
	public void loadSettings(Properties props) {
		// Only the exact string yes reads as true, so a stored Yes or true gives false.
		suggestEnabled = props.getProperty("Suggest", "yes").equals("yes");
		wideLayout = props.getProperty("WideLayout", 
				ForaApp.defaultWideLayout ? "yes" : "no").equals("yes");
		nameOnTop = props.getProperty("NameOnTop", "no").equals("yes");	
		// The default is set before parsing, so a non-numeric FontSize, which throws inside the
		// try, leaves 14 rather than the previous value.
		fontSize = 14;
		
		try {		
			fontSize = Integer.parseInt(props.getProperty("FontSize", 
					String.valueOf(14)));
		} catch(Exception e) {
			e.printStackTrace();
		}			
		
		nightMode = props.getProperty("NightMode", "no").equals("yes");
		persistentHistory = props.getProperty("PersistentHistory", 
				"no").equals("yes");
		// As with fontSize, a bad PopupSize string falls back to 2, and a missing key parses the
		// default text 2.
		popupSize = 2;
		
		try {
			popupSize = Integer.parseInt(props.getProperty(
					"PopupSize", String.valueOf(2)));
		} catch(Exception e) {
			e.printStackTrace();
		}					
	}	
	
	// Saves settings to specified instance object's properties.
	public void saveSettings(Properties props) {
		props.setProperty("Suggest", suggestEnabled ? "yes" : "no");
		props.setProperty("WideLayout", wideLayout ? "yes" : "no");
		props.setProperty("NameOnTop", nameOnTop ? "yes" : "no");
		props.setProperty("FontSize", String.valueOf(fontSize));
		props.setProperty("NightMode", nightMode ? "yes" : "no");
		props.setProperty("PersistentHistory", persistentHistory ? "yes" : "no");
		props.setProperty("PopupSize", String.valueOf(popupSize));
	}
}
