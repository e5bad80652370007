package app.dictionary2;

import app.archive.FileUtils;
import app.dictionary.FdbDictionary;
import app.dictionary.NamedValues;
import app.dictionary.RankedItem;
import app.formatter.TextFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

// Logical descriptor for a single local dictionary. 
public class DictionaryInfo extends DictionaryBase {	
	public BaseDictionary dictionary;
	public String name;
	public String description;
	public Locale sourceLanguage, targetLanguage;
	public int articleCount;		
	public long createdOn;
	public TextFormatter contentHandler = null;	
	public String contentFormat;	
	
	// Constructor that accepts only a reference to a valid instance 
	// of the tightly-coupled base dictionary object that this descriptor 
	// is associated with.
	public DictionaryInfo(BaseDictionary dictionary) {		
		this.dictionary = dictionary;
	}

	// Constructor that generates and sets an immediate 
	// hash unique identifier for this dictionary.
	public DictionaryInfo(String name, String description,
			Locale sourceLanguage, Locale targetLanguage, 
			String contentFormat, int articleCount) {		
		this.name = name; 
		this.description = description;
		this.sourceLanguage = sourceLanguage;
		this.targetLanguage = targetLanguage;
		this.contentFormat = contentFormat; 
		this.articleCount = articleCount;
		this.createdOn = System.currentTimeMillis();		
								
		// Initialize identifier last.
		this.id = hashCode();					
	}
	
	// Builds an HTML representation for the first result returned for 
	// specified query.
	public static String buildSearchHtml(DictionaryInfo descriptor, 
			String query) {
		// Only the first result for the query is requested.
		NamedValues results = descriptor.lookup(new String[] { query }, 1);		
		// A dictionary that is not ready, or a query it does not find, gives no text.
		if (results == null) return "";
		String heading = results.name;
		TextFormatter contentHandler = descriptor.getFormatter();	
		String suffix = DictionaryUtils.buildTitleSuffix(contentHandler, heading);		
		String result = contentHandler.format(heading, results.values);
		
		return suffix + result;
	}	
	
	// Returns a descriptive string that lists the languages associated 
	// with this dictionary.
	public String describeLanguages() {
		return sourceLanguage.getLanguage() + " > " + 
				targetLanguage.getLanguage();
	}
	
	// Prepares the underlying dictionary if it is available.
	public void refreshIfAvailable() {	
		if (!isLoaded()) { return; }
		dictionary.prepare();
	}
	
	@Override
	public void reload() {
		refreshIfAvailable();
		dictionary.prepare();
	}	

	@Override
	public int getArticleCount() {
		return articleCount;
	}
	
	@Override
	public FdbDictionary getFdbDictionary() {
		if (dictionary instanceof FdbDictionary) {
			return (FdbDictionary) dictionary;
		}
		
		return null;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public String getDisplayName(boolean showInfo) {
		// With showInfo, a dictionary named Oxford from en to fr reads "Oxford - en > fr".
		return showInfo ? name + " - " + describeLanguages() : name;
	}

	/**
	 * The handler is created once from contentFormat; changing contentFormat afterwards does not
	 * replace a handler that already exists.
	 */
	@Override
	public TextFormatter getFormatter() {
		// Create content handler if not created already.
		if (contentHandler == null) {
			// Create content handler based on the dictionary format value.
			contentHandler = TextFormatter.forName(contentFormat);			
		}				
		
		return contentHandler;
	}

	/**
	 * The identifier built from this hash combines the type, name, description, both languages and
	 * article count. createdOn, contentFormat and dictionary are left out, so two descriptors with
	 * equal values get the same id. The int arithmetic wraps on overflow, so the id always fits in
	 * the int range.
	 */
	@Override
	public int hashCode() {
		String type = getTypeName();
		int hash = (type != null ? type.hashCode() : 0) * 31;
		hash = (hash + (name != null ? name.hashCode() : 0)) * 31;
		hash = (hash + (description != null ? description.hashCode() : 0)) * 31;
		hash = (hash + (sourceLanguage != null ? sourceLanguage.hashCode() : 0)) * 31;
		hash = (hash + (targetLanguage != null ? targetLanguage.hashCode() : 0)) * 31;
		
		return hash + articleCount;
	}

	@Override
	public File getDictionaryFile() {
		return (dictionary instanceof FdbDictionary) ? 
				((FdbDictionary) dictionary).getIndexFile() : null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public File getDirectory() {
		return dictionary.directory;
	}
	
	@Override
	public String getLanguageDescription() {
		return describeLanguages();
	}	

	@Override
	public String getTypeName() {
		return "Local"; 
	}

	@Override
	public boolean isLoaded() {
		return dictionary.isReady();
	}

	@Override
	public boolean needsIndexRebuild() {
		// True for an FDB dictionary whose extension files are missing.
		return (dictionary instanceof FdbDictionary) &&
			!FdbDictionary.filesExist(getDirectory().getAbsolutePath(), FdbDictionary.extFiles);
	}

	@Override
	public boolean needsDictionaryRebuild() {
		// True for an FDB dictionary whose text files are missing.
		return (dictionary instanceof FdbDictionary) &&
			!FdbDictionary.filesExist(getDirectory().getAbsolutePath(), FdbDictionary.textFiles);
	}

	@Override
	public NamedValues lookup(String[] queries, int count) {
		// Returns null when the dictionary is not ready or no query is given; an empty array
		// counts as no query.
		return (isLoaded() && queries != null && queries.length != 0) ? 
				dictionary.lookup(queries, count) : null;	
	}

	@Override
	public void collectMatches(ArrayList<RankedItem> results, String query,
			int limit, int matchType) {
		// An unavailable dictionary or an empty query leaves results untouched.
		if (!isLoaded() || query == null || query.length() == 0) { return; }
		
		dictionary.suggest(results, query, limit, matchType);		
	}
	
	// Returns a boolean indicating whether this instance is valid and 
	// ready to be used by the other interaction routines.
	public boolean isReady() {
		// Unlike isLoaded, this is also true for a dictionary that is supported but not yet
		// ready.
		return isLoaded() || dictionary.isSupported();
	}
	
	// Loads all the settings stored in the specified properties objects.
	public boolean loadFromProperties(Properties props) {
		try {
			// Any parse failure, or a null props, is caught and yields false. Fields assigned
			// before the failing one keep their new values.
			id = Long.parseLong(props.getProperty("id", "-1")); 
			name = props.getProperty("name", "Unnamed");
			description = props.getProperty("description", 
					"(No Description Available)");
			// Only the language code is kept, matching toProperties, which writes getLanguage; a
			// country or variant is lost on the round trip.
			sourceLanguage = new Locale(props.getProperty(
					"sourceLanguage", "en"));
			targetLanguage = new Locale(props.getProperty(
					"targetLanguage", "en")); 			
			contentFormat = props.getProperty("contentFormat", "Plain");
			articleCount = Integer.parseInt(
					props.getProperty("articleCount", "0"));
			createdOn = Long.parseLong(props.getProperty("createdOn", "-1"));
			
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean loadFromFile() {
		return loadFromProperties(FileUtils.loadProperties(
				dictionary.getFiles()[0]));
	}
		
	// Generates a properties object based on current instance's properties.
	public Properties toProperties() {
		// Properties rejects null values, so every field written here must be set.
		Properties props = new Properties();
		
		props.setProperty("id", String.valueOf(id));
		props.setProperty("name", name);
		props.setProperty("description", description);
		props.setProperty("sourceLanguage", sourceLanguage.getLanguage());
		props.setProperty("targetLanguage", targetLanguage.getLanguage());
		props.setProperty("contentFormat", contentFormat);		
		props.setProperty("articleCount", String.valueOf(articleCount));
		props.setProperty("createdOn", String.valueOf(createdOn));
		
		return props;
	}	
}
