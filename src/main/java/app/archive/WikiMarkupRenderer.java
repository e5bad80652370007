package app.archive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for rendering wikitext markup into html.
 *
 */
public class WikiMarkupRenderer {
  
  public static HashSet getReservedNamespaces()
  {
    return RESERVED_NAMESPACES;
  }
  
  public static Pattern getTitleExemptPattern()
  {
    return TITLE_EXEMPT_PATTERN;
  }
  
  public static Pattern getTitleCleanupPattern()
  {
    return TITLE_CLEANUP_PATTERN;
  }
  
  /**
   * Returns the lines in the string by splitting at the newline character.
   */
  public static String[] splitLines(String s)
  {
    return s.split("\n");
  }
  
  /**
   * Join lines into a string from the array lines, adding a newline character between each line.
   */
  public static String joinLines(ArrayList<String> lines)
  {
    StringBuilder sb = new StringBuilder();
    for (int i=0; i < lines.size(); i++)
    {
      sb.append(lines.get(i));
      if (i != lines.size()-1)
      {
        // Dont add newline for the last line in text.
        sb.append("\n");
      }
    }
    return sb.toString();
  }
  
  public  static boolean containsChar(char[] chars, char c)
  {
    for (char e:chars)
    {
      if (e == c)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether the text contains no letters or digits.
   */
  public static boolean hasNoLettersOrDigits(String text)
  {
    char[] chars = text.toCharArray();
    for (char c:chars)
    {
      if (Character.isLetterOrDigit(c))
      {
        // Stop the search on first found letter or digit character.
        return false;
      }
    }
    return true;
  }
  
  /**
   * Checks whether the text contains no letters or digits after converting it with StringTools.convertText.
   */
  public static boolean isWithoutText(String text)
  {
    return hasNoLettersOrDigits(StringTools.convertText(text));
  }
  
  /**
   * Removes lines which contain no letters or numbers.
   */
  public static String removeTextlessLines(String text)
  {
    String[] lines = splitLines(text);
    ArrayList<String> filteredLines = new ArrayList<String>(lines.length);
    
    boolean lastLineEmpty = false;
    for (String line:lines)
    {
      if (line.trim().length() == 0)
      {
        // Still add first empty line to ensure paragraph separation.
        if (!lastLineEmpty)
        {
          filteredLines.add(line);
          lastLineEmpty = true;
        }
      }
      else
      {
        if (!isWithoutText(line) || HORIZONTAL_RULE_PATTERN.matcher(line).matches())
        {
          filteredLines.add(line);
        }
        lastLineEmpty = false;
      }
    }
    return joinLines(filteredLines);
  }
  
  /**
   * Removes separator lines together with the following lines up to the next separator line,
   * when none of those lines contains letters or digits.
   * 
   */
  public static String removeSeparatorBlocks(String text)
  {
    String[] lines = splitLines(text);
    ArrayList<String> filteredLines = new ArrayList<String>(lines.length);
    
    // Initialize the mask array used to store wanted lines.
    boolean[] lineMask = new boolean[lines.length];
    Arrays.fill(lineMask, true);
    
    boolean[] separatorLineMask = new boolean[lines.length];
    for (int i=0; i < lines.length; i++)
    {
      separatorLineMask[i] = SEPARATOR_PATTERN.matcher(lines[i]).matches();
      if (separatorLineMask[i] && i+1 < lines.length && lines[i+1].trim().length()==0)
      {
        // Also remove empty line succeeding the separator as soon as it is found. 
        lineMask[i+1] = false;
      }
    }
    
    for (int i=0; i < lines.length; i++)
    {
      if (separatorLineMask[i])
      {
        // Find the last index for which all lines are separator line or textless.
        int j = i+1;
        boolean lettersFound = false;
        while (j < lines.length && !separatorLineMask[j])
        {
          lettersFound = !hasNoLettersOrDigits(lines[j]);
          if (lettersFound)
          {
            break;
          }
          j++;
        }
        if (!lettersFound)
        {
          // Remove the separator line and the textless lines after it.
          for (int k=i; k < j; k++)
          {
            lineMask[k] = false;
          }
          
          // Continue the search from the next separator line.
          i = j-1;
        }
      }
    }
    
    // Filter the lines based on the line mask.
    for (int i=0; i < lines.length; i++)
    {
      if (lineMask[i])
      {
        filteredLines.add(lines[i]);
      }
    }
    return joinLines(filteredLines);
  }

  
  public static String removeMarkupLines(String text)
  {
    String[] lines = splitLines(text);
    ArrayList<String> filteredLines = new ArrayList<String>(lines.length);
    for (String line:lines)
    {
      if (SKIPPED_LINE_PATTERN.matcher(line).matches() || SKIPPED_MARKUP_LINE_PATTERN.matcher(line).matches())
      {
        // Skip lines that match either pattern.
        continue;
      }
      filteredLines.add(line);
    }
    return joinLines(filteredLines);
  }
  
public static String renderPage(String pageStr)
{
  // The title line ends with "\r\n" or "\n"; a page of one line is a title with no text.
  String[] titleAndText = pageStr.split("\r?\n", 2);
  String sentenceID = titleAndText[0];
  String articleContent = titleAndText.length > 1 ? titleAndText[1] : "";
  return WikiMarkupRenderer.renderArticle(sentenceID,articleContent,false);
}

public static final String[] NOWIKI_TAGS = {"nowiki","math","syntaxhighlight"};

public static final Pattern REF_TAG_PATTERN = Pattern.compile("<ref[^>]*?/>",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
// Ref tags left without a pair.
public static final Pattern REF_CLEANUP_PATTERN = Pattern.compile("</?ref[^>]*>",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);

/**
  * Renders wikitext article content into html and returns the resulting html string. 
  * 
  **/
public static String renderArticle(String word, String articleContent, boolean ignoreTextLessArticles)
{
  String markup = articleContent;
  
  
  // Cut all the <ref ... /> tags away.
  markup = replaceDoubledTag(REF_TAG_PATTERN.matcher(markup).replaceAll(""),"ref",null);
  markup = REF_CLEANUP_PATTERN.matcher(markup).replaceAll("");
  
  // Localize all the math formulas and "nowiki" sections into simple text.
  for (String tagName:NOWIKI_TAGS)
  {
    markup = replaceDoubledTag(markup,tagName,
      new StringMapper(){
        @Override
        public String transform(String str) {
          return Localizer.localize(str);
        }
      });
  }
 
  // Create a set of patters and pattern - replacer pairs to remove (or otherwise manipulate) wikitext markup from the text.
  final Pattern[] patterns= 
  {  
    UNICODE_PATTERN,
    LANG_PATTERN,
    CENTER_PATTERN,
    SMALLCAPS_PATTERN,
    PADDING_PATTERN,
    ABBR_PATTERN,
    FORMAT_PATTERN,
    TEMPLATE_SECOND_GROUP_PATTERN,
    TEMPLATE_FIRST_GROUP_PATTERN,
    PARENTHESIS_PATTERN,
    RESPELL_PATTERN,
    MATH_PATTERN,
    NIHONGO_PATTERN,
    HYPHEN_PATTERN,
  };
  
  final MatchReplacer[] replacers=
  {
    // Remove the {{unicode| .. } markup.
    new MatchReplacer(){
      @Override
      public String replace(String[] groups) {
        return groups[1];
      }
    },
    // Remove the {{lang or {{lang-SOMELANG| .. } markup.
    new MatchReplacer(){
      @Override
      public String replace(String[] groups) {
        return groups[1]+": "+groups[2];
      }
    },
    // Remove the {{center|.. } tag groups from markup.
    new MatchReplacer(){
      @Override
      public String replace(String[] groups) {
        return "<div style=\"text-align:center;\">"+groups[1] +"</div>";
      }
    },
    // Remove {{smallcaps| .. } markup.
    new MatchReplacer(){
      @Override
      public String replace(String[] groups) {
        return "<span style=\"font-variant:small-caps;\">"+groups[1]+"</span>";
      }
    },
    // Replace the padding markup with a padding span.
    new MatchReplacer(){
      @Override
      public String replace(String[] groups) {
        return "<span style=\"padding-left:"+groups[1]+";\"></span>";
      }
    },
    // Remove the {{abbr|... }} tags. Replace with the abbreviated word.    
    new MatchReplacer(){
      @Override
      public String replace(String[] groups) {
        // Replace ABBR-markups with the abbreviated word given.
        
        String abbrStr = groups[1];
        String fullStr = groups[2];
        String meaningStr = groups[3];
        
        // Remove possible suffix from the meaning string.
        int indPipe = meaningStr.indexOf("|");
        if (indPipe != -1) meaningStr= meaningStr.substring(0,indPipe).trim();
        
        // abbrlink becomes a word link, abbr an abbreviation with the meaning as title.
        if ("abbrlink".equalsIgnoreCase(abbrStr))
        {
          return "<a href=\"word://"+meaningStr+"\">"+fullStr+"</a>";
        }
        else
        {
          // Plain abbr string that should not be a hyperlink.
          return "<abbr title=\""+meaningStr+"\">"+fullStr+"</abbr>";
        }
      }
    },
    // Handle various simple format changes.
    new MatchReplacer(){
      @Override
      public String replace(String[] groups) {
        
        String abbrStr = groups[1];
        String fullStr = groups[2];
    
        // Keep only the text after a possible pipe and equals sign.
        int indPipe = fullStr.indexOf("|");
        if (indPipe != -1) fullStr= fullStr.substring(indPipe+1);
    
        int indE = fullStr.indexOf("=");
        if (indE != -1) fullStr = fullStr.substring(indE+1);
        
        
        abbrStr = abbrStr.toLowerCase();
        if ("small".equals(abbrStr))
        {
          return "<small>"+fullStr+"</small>";
        }
        if ("big".equals(abbrStr) || "huge".equals(abbrStr))
        {
          return "<big>"+fullStr+"</big>";
        }
        if ("bold".equals(abbrStr))
        {
          return "<b>"+fullStr+"</b>";
        }
        if ("italic".equals(abbrStr))
        {
          return "<i>"+fullStr+"</i>";
        }
        if ("underline".equals(abbrStr))
        {
          return "<u>"+fullStr+"</u>";
        }
        if ("invisible".equals(abbrStr))
        {
          return fullStr.replaceAll(".", " ");
        }
        if ("sub".equals(abbrStr))
        {
          return "<sub>"+fullStr+"</sub>";
        }
        if (("sup".equals(abbrStr)) )
        {
          return "<sup>"+fullStr+"</sup>";
        }
        // Unknown format-tag, return just the plain string.
        return fullStr;
      }
    },
    // Keep the second group of the matched markup.
    new MatchReplacer(){
        @Override
        public String replace(String[] groups) {
          return groups[2];
        }
    },
    // Keep the first group of the matched markup.
    new MatchReplacer(){
        @Override
        public String replace(String[] groups) {
          return groups[1];
        }
    },
    // Wrap the first group in parentheses with the pipes removed.
    new MatchReplacer(){
        @Override
        public String replace(String[] groups) {
          return "(" + groups[1] .replaceAll("\\|", "") + ")";
        }
    },
    // Respell markups write the markuped word with pipes, like "pa|ra|no|i|a". Convert these markups to format "pa-ra-no-i-a".
    // Example MARKUP: "{{respell|tri|HEN}}"
    // Example OUTPUT: "tri-HEN"
    new MatchReplacer(){
        @Override
        public String replace(String[] groups) {
          return groups[1].replaceAll("\\|", "-");
        }
    },
    // Replace mathematical scripts inside the math-tags with the Localized string.
    new MatchReplacer(){
        @Override
        public String replace(String[] groups) {
          return Localizer.localize(groups[1]);
        }
    },  
    // Handle Nihongo templates: show the first given name with the other parts in parentheses.
    new MatchReplacer(){
        @Override
        public String replace(String[] groups) {
          String[] split = groups[1].split("\\|");
          if (split.length > 2)
          {
            if (split[0].trim().length() != 0) // First element is given
              return split[0]+" ("+split[1]+" "+split[2]+")";
            else       // First element is not given, use the third element as the name
            return split[2]+" ("+split[1]+")";
          }
          if (split.length > 1)
              return         split[0]+" ("+split[1]+")";
          if (split.length == 1)
            return         split[0];
          return groups[1];
        }
    },
    // Join the pipe-separated parts with hyphens.
    new MatchReplacer(){
        @Override
        public String replace(String[] groups) {
          String neg = "";
          // An era among the parameters is put in front.
          if (groups[1].contains("BC"))
          {
            neg = "BC ";
          }
          else
            neg = "";
          String[] split = groups[1].split("\\|");
          if (split.length > 2)
            return neg+split[0]+"-"+split[1]+"-"+split[2];
          if (split.length > 1)
            return neg+split[0]+"-"+split[1];
          if (split.length == 1)
            return neg+split[0];
          return neg+groups[1];
        }
    }
  };
  
  // 1. Remove and replace unwanted markup for context.
  for (int i=0; i < patterns.length; i++)
  {
    markup = replaceWithGroups(markup, patterns[i], replacers[i]);
  }
  
  // 2. Replace some of the magic words with html-compatible characters.
  for (String[] pair:MAGIC_REPLACEMENTS)
  {
    markup = Pattern.compile("\\{\\{"+Pattern.quote(pair[0])+"\\}\\}").matcher(markup).replaceAll(Matcher.quoteReplacement(pair[1]));
  }
  
  // 3. Find the spans of text to be removed from the markup. This includes finding pairs of various markup symbols.
  
  // First find complicated markup-pairs to be removed fully from the rendered text.
  
  ArrayList<TextSpan> spans = new ArrayList<WikiMarkupRenderer.TextSpan>(32);
  
  String[][] spanPairs = 
  {
    { "{|", "|}" }, // Table beginnings.
    { "{|", "{{end}}"},  // Table beginnings.
    { "{{", "}}" }, // Markup brackets.
    { "<timeline>","</timeline>"},  // TIMELINE
  };
  
  spans.addAll(TextSpan.findSpans(markup, spanPairs));
  
  // Then remove the HTML-comments.
  spanPairs = new String[][]{
    { "<!--", "-->" },       // HTML-comments
  };
  
  spans.addAll(TextSpan.findSpans(markup, spanPairs));
    
  // Finally find the internal link spans.
  spanPairs = new String[][]{
      { "[[", "]]" },         // Wiki - Internal  links
  };
  
  ArrayList<TextSpan> linkSpans = TextSpan.findSpans(markup, spanPairs);
    
  // Keep only the link spans that match the filter pattern.
  linkSpans = TextSpan.filterSpans(markup,linkSpans,LINK_SPAN_FILTER_PATTERN);
  spans.addAll(linkSpans);
  
  
  // 4. Remove nested spans and sort the rest. The list contains position indexes to the current markup-string.
  TextSpan.removeNestedSpans(spans);
  TextSpan.sortSpans(spans);
  // Remove the non-wanted markup.
  markup = TextSpan.removeSpans(markup,spans); 
  
  
  // 4b. Remove lines matching the skipped line patterns.
  markup = removeMarkupLines(markup);
                         
  
  // 5. Rewrite line prefixes.
  markup = applyLinePrefix(markup,new char[]{'*','#'},new char[]{'*','#',':'},false,"&nbsp;&nbsp;",
      new StringMapper(){
        @Override
        public String transform(String str) {
          // Mark the line with a bullet.
          return  "&bull; "+str;
        }});
  markup = applyLinePrefix(markup,new char[]{';'}, null,false,"",
      new StringMapper(){
        @Override
        public String transform(String str) {
          // A definition term is shown bold.
          return  "<b>"+str+"</b>";
        }});
  markup = applyLinePrefix(markup,new char[]{':'}, null,false,"&nbsp;&nbsp;&nbsp;&nbsp;",null);
  
  markup = replaceWithGroups(markup,PIPE_LINK_PATTERN, new MatchReplacer(){
    @Override
    public String replace(String[] groups) {
      String prefix = groups[1];
      String link = groups[2];
      String title = groups[3];
      
      if (getReservedNamespaces().contains(prefix.toLowerCase())) prefix=null; // Remove the namespace prefix if it has no sensible meaning.
        
      // If there is sub-page 'titles', discard the subpage information in the actual link...
      int sharpIndex = link.indexOf("#");
      if (sharpIndex != -1 && sharpIndex != 0) link = link.substring(0,sharpIndex);
      
      // If the title is empty or all spaces, replace it with the link as well.
      if (title.trim().length()==0) title = link;
      
      if (getTitleExemptPattern().matcher(title).matches()) 
      {
        // Keep the title unchanged.
      }
      else
      {
        // Clean up the link title.
        title = getTitleCleanupPattern().matcher(title).replaceAll("");
      }
      
      return "<a href=\"word://"+link+"\">"+(prefix!=null ? prefix+":" : "") +title+"</a>";
    }
  });
  
  markup = replaceWithGroups(markup,PIPED_LINK_PATTERN, new MatchReplacer(){
    @Override
    public String replace(String[] groups) {
      String link = groups[1];
      String title = groups[2];
      
      // If there is sub-page 'titles', discard the subpage information in the actual link...
      int sharpIndex = link.indexOf("#");
      if (sharpIndex != -1 && sharpIndex != 0) link = link.substring(0,sharpIndex);
      
      // If the title is empty or all spaces, replace it with the link as well.
      if (title.trim().length()==0) title = link;
      
      if (getTitleExemptPattern().matcher(title).matches()) 
      {
        // Keep the title unchanged.
      }
      else
      {
        // Clean up the link title.
        title = getTitleCleanupPattern().matcher(title).replaceAll("");
      }
      return "<a href=\"word://"+link+"\">"+title+"</a>";
    }
  });
  
  markup = replaceWithGroups(markup,PLAIN_LINK_PATTERN, new MatchReplacer(){
    @Override
    public String replace(String[] groups) {
      String prefix = groups[1];
      String link = groups[2];
      
      if (getReservedNamespaces().contains(prefix.toLowerCase())) prefix=null; // Remove the namespace prefix if it has no sensible meaning.
      
      // remove any subpage 'titles'.
      int sharpIndex = link.indexOf("#");
      if (sharpIndex != -1 && sharpIndex != 0) link = link.substring(0,sharpIndex);
      
      return "<a href=\"word://"+link+"\">"+(prefix!=null ? prefix+":" : "") +link+"</a>";
    }
  });
  
  markup = replaceWithGroups(markup,EMBEDDED_LINK_PATTERN,new MatchReplacer(){
    @Override
    public String replace(String[] groups) {
      // Link with the word characters directly before and after it.
      String preStr = groups[1];
      String link = groups[2];
      String postStr = groups[3];
      return "<a href=\"word://"+link+"\">"+preStr+link+postStr+"</a>";
    }
  });
  
  markup = replaceWithGroups(markup,EXTERNAL_LINK_PATTERN, new MatchReplacer(){
    @Override
    public String replace(String[] groups) {
      String link = groups[1];
      String title = groups[2];
      
      return "<a href=\""+link+"\">"+title+"</a>";
    }
  });
  
  markup = replaceWithGroups(markup,BARE_URL_PATTERN, new MatchReplacer(){
    @Override
    public String replace(String[] groups) {
      String link = groups[1];
      return "<a href=\""+link+"\">"+link+"</a>";
    }
  });
  
  markup = replaceWithGroups(markup,SIGNATURE_PATTERN,null);
  markup = removeTextlessLines(markup);
  markup = removeSeparatorBlocks(markup);
  markup = replaceWithGroups(markup,SEPARATOR_PATTERN, new MatchReplacer(){
    @Override
    public String replace(String[] groups) {
      // A section heading is shown bold.
      return "<b>"+groups[2]+"</b>";
    }
  });
  
  // 6. Strip the remaining markup.
  markup = STRIP_ONE_PATTERN.matcher(markup).replaceAll("");
  markup = STRIP_TWO_PATTERN.matcher(markup).replaceAll("");
  markup = STRIP_THREE_PATTERN.matcher(markup).replaceAll("");
  

  markup = HORIZONTAL_RULE_PATTERN.matcher(markup).replaceAll("");
  markup = replaceWithGroups(markup,INNER_TEXT_PATTERN, new MatchReplacer(){
    @Override
    public String replace(String[] groups) {
      // Quoted emphasis ('' and ''') is shown bold.
      String link = groups[2];
      return "<b>"+link+"</b>";
    }
  });
  markup = TO_NEWLINE_PATTERN.matcher(markup).replaceAll("\n");
  markup = FINAL_CLEANUP_PATTERN.matcher(markup).replaceAll("");
  
  boolean withoutText = isWithoutText(markup);
  
  // Prepare the article title for the output article.
  String articleSeparator = "<span class='article_title'>"+ word + "</span><br>"; 
  
  if (withoutText && ignoreTextLessArticles)
  {
    // Hide this article completely from the view.
    return null;
  }
  
  if (withoutText)
  {
    // Add this tag to suggest hiding this article as uninformative!
    markup = "<span style=\"color:red;\">"+Localizer.localize("No Content Found.")+"</span>";
  }
  
  return articleSeparator+markup.trim().replaceAll("\n","<br>") ;
}

/**
 * Replaces matching parts of string with the result of the given replacer function, which receives all the match groups.
 * Matches are removed if no replacer is given.
 */
public static String replaceWithGroups(String markup, Pattern pattern, MatchReplacer replacer)
{
  Matcher matcher = pattern.matcher(markup);
  StringBuilder sb = new StringBuilder(markup.length()*2);
  int lastEndIndex = 0;
  while (matcher.find())
  {
    // Insert everything from the original markup between matching symbols.
    sb.append(markup,lastEndIndex,matcher.start());
    lastEndIndex = matcher.end();
    if (replacer != null)
    {
      // Insert the result from the replacer. Dont insert anything by default if no replacer is set.
      String[] matchGroups = new String[matcher.groupCount() + 1];
      for (int i=0; i < matchGroups.length; i++)
      {
        matchGroups[i] = matcher.group(i);
      }
      // Append the replaced string.
      sb.append(replacer.replace(matchGroups));
    }
  }
  // Finally append the remaining markup after latest replaced string.
  sb.append(markup.substring(lastEndIndex));
  
  return sb.toString();
}

public static HashSet<String> RESERVED_NAMESPACES = new HashSet<String>(16);
static 
{
  RESERVED_NAMESPACES.add("w");
  RESERVED_NAMESPACES.add("wp");
  RESERVED_NAMESPACES.add("wikipedia");
  RESERVED_NAMESPACES.add("wikt");
  RESERVED_NAMESPACES.add("wiktionary");
  RESERVED_NAMESPACES.add("help");
  RESERVED_NAMESPACES.add("mw");
  RESERVED_NAMESPACES.add("mw:help");
}

/**
 * Inclusive index span within a string.
 */
public static class TextSpan
{
  public int start;
  public int end;
  
  public TextSpan(int start, int end) {
    super();
    this.start = start;
    this.end = end;
  }

  /**
   * Utility function to remove a set of spans from the input String. The set of spans should occur within the inputStr only.
   * Useful when searching for indexes from the markup text and then removing the text at those index spans from the text.
   */
  public static String removeSpans(String inputStr, ArrayList<TextSpan> indexes)
  {
    StringBuilder sb = new StringBuilder(inputStr.length());
    int previousEndIndex = 0;
    for (TextSpan span:indexes)
    {
      if (previousEndIndex < span.start)
      {
        // Append the part of string between the last calculated end index and the next possible start index.
        sb.append(inputStr,previousEndIndex,span.start);
      }
      previousEndIndex = span.end + 1; // Add one to "end" index, since the string subtring(..) function has "to" index one-after the last inclusive index.
    }
    // Append the remaining part of the text after the last span.
    sb.append(inputStr.substring(previousEndIndex));
    return sb.toString();
  }

  /**
   * Remove spans that are inside the longer spans, but keep spans of equal length.
   */
  public static void removeNestedSpans(ArrayList<TextSpan> spans)
  {
      boolean[] removalMask = new boolean[spans.size()];
      for (int i=0; i<spans.size(); i++)
      {
        for (int j=0; j<spans.size(); j++)
        {
          if (i==j)
          {
              // Same index span, skip removal.
            continue;
          }
          TextSpan sp1 = spans.get(i);
          TextSpan sp2 = spans.get(j);
          //  sp1 covers sp2 completely and has a different length, so sp2 can be removed.
          removalMask[j] = removalMask[j] || (sp1.length() != sp2.length() && sp1.coversSpan(sp2));
        }
      }
      
      // Remove the marked spans from the end to start to prevent faulty indexing after first removal.
      for (int i=removalMask.length-1; i>=0; i--)
      {
        if (removalMask[i])
        {
          spans.remove(i);
        }
      }
    }

  /**
   * Utility function to find start and end (inclusive!) pair indexes of the special markup terminators. These markup pairs are used to cut text of unknown information content.
   */
  public static ArrayList<TextSpan> findSpans(String markup, String[][] pairs) {
    ArrayList<TextSpan> spans = new ArrayList<WikiMarkupRenderer.TextSpan>(16);
    for (String[] pairStrings:pairs)
    {
      Pattern s1 = Pattern.compile(Pattern.quote(pairStrings[0]),Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      Pattern s2 = Pattern.compile(Pattern.quote(pairStrings[1]),Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      ArrayList<Integer> starts = new ArrayList<Integer>(4);
      ArrayList<Integer> ends = new ArrayList<Integer>(4);
      
      Matcher m1 = s1.matcher(markup);
      while (m1.find())
      {
        // Store index to the first character of the match.
        starts.add(m1.start());
      }
      
      Matcher m2 = s2.matcher(markup);
      while (m2.find())
      {
        // Store index after the last character of the match.
        ends.add(m2.end());
      }
      
      // Greedily match each end-index to the closest starting index before the end index.
      while (starts.size() != 0 && ends.size() != 0)
      {
        boolean paired = false;
        for (int p=0; p < ends.size(); p++)
        {
          if (paired) break;
          Integer end = ends.get(p);
          for (int k=starts.size()-1; k>=0; k--)
          {
            if (paired) break;
            Integer start = starts.get(k);
            
            if (start < end)
            {
              spans.add(new TextSpan(start,end-1));
              starts.remove(start);
              ends.remove(end);
              paired = true;
            }
          }
          if (!paired)
          {
            // Remove unpaired end so that outer loop for ends terminates.
            ends.remove(end);
          }
        }
      }
    }
    return spans;
  }
  
  public static ArrayList<TextSpan> filterSpans(String markup, ArrayList<TextSpan> inputSpans, Pattern filter)
  {
    ArrayList<TextSpan> wantedSpans = new ArrayList<WikiMarkupRenderer.TextSpan>(inputSpans.size());
    for (TextSpan sp:inputSpans)
    {
      if (filter.matcher(markup.substring(sp.start,sp.end+1)).matches())
      {
        wantedSpans.add(sp);
      }
    }
    return wantedSpans;
  }
  
  public static void sortSpans(ArrayList<TextSpan> spans)
  {
    // Sort the spans so that the ones closer to the start of the text come first.
    Collections.sort(spans,new Comparator<TextSpan>(){
      @Override
      public int compare(TextSpan lhs, TextSpan rhs) {
        return Integer.compare(lhs.start, rhs.start);
      }});
  }

  // Return standard equality value to prevent duplicate elements.
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    
    TextSpan textSpan = (TextSpan) o;
    
    return end == textSpan.end && start == textSpan.start;
  }
  
  /**
   * Checks whether the [inStart,inEnd] span is entirely inside this span, equal ends included.
   */
  public boolean covers(int inStart, int inEnd)
  {
    return start <= inStart && inEnd <= end;
  }
  
  public boolean coversSpan(TextSpan sp2)
  {
    return covers(sp2.start,sp2.end);
  }
  
  
  public int length() {
    return end-start+1;
  }

  @Override
  public int hashCode() {
    return start*31+end;
  }
}

/**
 * Interface for applying any type of transformation to a string.
 */
public interface StringMapper
{
  public String transform(String input);
}

/**
 * Interface for simple replacement operation between two markup-strings.
 */
public interface MatchReplacer
{

  public String replace(String[] groups);
}

public static final Pattern UNICODE_PATTERN = Pattern.compile("\\{\\{unicode[\\s]*\\|([^\\{\\}]+?)\\}\\}",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
public static final Pattern LANG_PATTERN = Pattern.compile("\\{\\{lang[-\\|]([a-z\\-]+?)[\\s]*\\|([^\\{\\}]+?)\\}\\}",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
// Replace the {{center|.. } tag groups from markup.
public static final Pattern CENTER_PATTERN = Pattern.compile("\\{\\{center[\\s]*\\|([^\\{\\}]+?)\\}\\}",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
// Remove {{smallcaps| .. } markup.
public static final Pattern SMALLCAPS_PATTERN = Pattern.compile("\\{\\{smallcaps[\\s]*\\|([^\\{\\}]+?)\\}\\}",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
// Padding templates, {{pad|2em}}.
public static final Pattern PADDING_PATTERN = Pattern.compile("\\{\\{pad[\\s]*\\|([^\\{\\}\\|]+?)\\}\\}",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
// Remove the {{abbr|... }} tags. Replace with the abbreviated word. 
public static final Pattern ABBR_PATTERN = Pattern.compile("\\{\\{(abbr|abbrlink)[\\s]*\\|([^\\{\\}]+?)[\\s]*\\|([^\\{\\}]+?)[\\s]*\\}\\}",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
public static final Pattern FORMAT_PATTERN = Pattern.compile("\\{\\{(small|big|huge|bold|italic|underline|invisible|sub|sup)[\\s]*\\|([^\\{\\}]+?)\\}\\}",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
// Templates whose second parameter is the text shown: {{audio|file.ogg|label}}, {{transl|ar|text}}.
public static final Pattern TEMPLATE_SECOND_GROUP_PATTERN = Pattern.compile("\\{\\{(?:audio|transl)[\\s]*\\|([^\\{\\}\\|]*)\\|([^\\{\\}\\|]+)(?:\\|[^\\{\\}]*)?\\}\\}");
// Templates that only wrap their first parameter: {{nowrap|text}}, {{IPA|text}}, {{sic|text}}.
public static final Pattern TEMPLATE_FIRST_GROUP_PATTERN = Pattern.compile("\\{\\{(?:nowrap|nobr|ipa|sic|em|code|mono|linktext|vanchor)[\\s]*\\|([^\\{\\}\\|]+)(?:\\|[^\\{\\}]*)?\\}\\}",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
// Qualifier and gloss templates, shown in parentheses: {{qualifier|informal}}.
public static final Pattern PARENTHESIS_PATTERN = Pattern.compile("\\{\\{(?:qualifier|qual|q|i|sense|gloss|gl)[\\s]*\\|([^\\{\\}]+?)\\}\\}",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
// Respell markups write the markuped word with pipes, like "pa|ra|no|i|a".
public static final Pattern RESPELL_PATTERN = Pattern.compile("\\{\\{respell[\\s]*\\|([^\\{\\}]+?)\\}\\}",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
// Math templates, localized with Localizer.
public static final Pattern MATH_PATTERN = Pattern.compile("\\{\\{math[\\s]*\\|([^\\{\\}]+?)\\}\\}",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
// Nihongo templates.
public static final Pattern NIHONGO_PATTERN = Pattern.compile("\\{\\{nihongo[\\s]*\\|([^\\{\\}]+?)\\}\\}",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
// Date templates, {{birth date|1920|3|15}}, shown as 1920-3-15.
public static final Pattern HYPHEN_PATTERN = Pattern.compile("\\{\\{(?:birth date|death date|start date|end date|date)[\\s]*\\|([^\\{\\}]+?)\\}\\}",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);

/**
 * Additional magic-words done as string replaces from this wiki.
 */
public static final String[][] MAGIC_REPLACEMENTS = {
  {"!","&#124;"},
  {"!!","&#124;&#124;"},
  {"(!","&#123;&#124;"},
  {"!)","&#124;&#125;"},
  {"!-","&#124;&#45;"},
  {"-!","&#45;&#124;"},
  {"!-!","&#124;&#45;&#124;"},

  {":!:","&#58;"},
  {"\"","&#34;"},
  {"'","&#39;"},
  {"''","&Prime;"},
  {"=","&#61;"},
};

// Behaviour switches such as __TOC__.
public static final Pattern STRIP_ONE_PATTERN = Pattern.compile("__[A-Z]+__");
// Link brackets that found no pair.
public static final Pattern STRIP_TWO_PATTERN = Pattern.compile("\\[\\[|\\]\\]");
// Template and table brackets that found no pair.
public static final Pattern STRIP_THREE_PATTERN = Pattern.compile("\\{\\{|\\}\\}|\\{\\||\\|\\}");

public static final Pattern HORIZONTAL_RULE_PATTERN = Pattern.compile("^----$", Pattern.MULTILINE);

// [[prefix:link|title]]
public static final Pattern PIPE_LINK_PATTERN             = Pattern.compile("\\[\\[([^\\[\\]\\|:]*):([^\\[\\]\\|]+)\\|([^\\[\\]]*)\\]\\]");

// [[link|title]]
public static final Pattern PIPED_LINK_PATTERN            = Pattern.compile("\\[\\[([^\\[\\]\\|]+)\\|([^\\[\\]]*)\\]\\]");
// [[prefix:link]]
public static final Pattern PLAIN_LINK_PATTERN            = Pattern.compile("\\[\\[([^\\[\\]\\|:]*):([^\\[\\]\\|]+)\\]\\]");
public static final Pattern EMBEDDED_LINK_PATTERN         = Pattern.compile("([^\\s\\p{Punct}]*)\\[\\[([^\\[\\]]+?)\\]\\]([^\\s\\p{Punct}]*)");
// [http://example.org title]
public static final Pattern EXTERNAL_LINK_PATTERN         = Pattern.compile("\\[((?:https?|ftp)://[^\\s\\]]+)\\s+([^\\]]*)\\]");
// [http://example.org]
public static final Pattern BARE_URL_PATTERN              = Pattern.compile("\\[((?:https?|ftp)://[^\\s\\]]+)\\]");

// ''emphasis'' and '''strong''' text.
public static final Pattern INNER_TEXT_PATTERN            = Pattern.compile("('{2,5})(.+?)\\1");

// Section headings, == Etymology ==.
public static final Pattern SEPARATOR_PATTERN             = Pattern.compile("^(=+)[ \\t]*(.*?)[ \\t]*\\1[ \\t]*$",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);

public static final Pattern SIGNATURE_PATTERN        = Pattern.compile("~~~~");

// Line breaks written as <br>, <br/> or <br />.
public static final Pattern TO_NEWLINE_PATTERN       = Pattern.compile("(?i)<br\\s*/?>");

// A disambiguation in parentheses at the end of a link title: "Mercury (planet)".
public static final Pattern TITLE_CLEANUP_PATTERN   = Pattern.compile("\\s*\\([^()]*\\)\\s*$",Pattern.DOTALL);
// A title that is all in parentheses keeps them.
public static final Pattern TITLE_EXEMPT_PATTERN   = Pattern.compile("^\\s*\\(.*\\)\\s*$",Pattern.DOTALL);

// Parentheses emptied by removed templates, and quote runs left without a pair.
public static final Pattern FINAL_CLEANUP_PATTERN  = Pattern.compile("\\(\\s*[,;]?\\s*\\)|'{2,}");

// Table rows and cells.
public static final Pattern SKIPPED_MARKUP_LINE_PATTERN  = Pattern.compile("^\\s*(\\{\\||\\|\\}|\\||!).*$");
// Redirects.
public static final Pattern SKIPPED_LINE_PATTERN        = Pattern.compile("(?i)^\\s*#redirect.*$");

// Links to files, images and categories, and to other languages' wikis: removed whole.
public static final Pattern LINK_SPAN_FILTER_PATTERN = Pattern.compile("^\\[\\[\\s*(?:file|image|media|category|[a-z]{2,3}(?:-[a-z]+)?)\\s*:.*\\]\\]$",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);

/**
 * Replaces the run of prefix symbols at the start of each line with replaceStr, once per symbol, and transforms the rest of the line with the mapper.
 * @param t the string to be searched
 * @param prefixes the symbols a line may start with
 * @param extraSymbols the symbols counted in the run, or null to count only the starting symbol
 * @param requireSpace whether the run must be followed by a space
 * @param replaceStr the string put in place of each symbol of the run
 * @param mapper a mapper function transforming the rest of the line, or null.
 * @return transformed text output.
 */
public static String applyLinePrefix(String t, char[] prefixes, char extraSymbols[], boolean requireSpace, String replaceStr, StringMapper mapper)
{
  String[] preLines = splitLines(t);
  ArrayList<String> postLines = new ArrayList<String>(preLines.length);
  
  for (String line:preLines)
  {
    // Keep blank lines unchanged.
    if (line.trim().length()==0)
    {
      postLines.add(line);
      continue;
    }
    
    for (char prefix:prefixes)
    {
      if (line.charAt(0)!=prefix)
      {
        // No point to search current prefix if it has not found from the beginning of the line.
        continue;
      }
      
      // First find the number of consecutive prefix symbols on this line. They denote the depth.
      int depth = 0;
      while (depth<line.trim().length())
      {
        char testedSymbol = line.charAt(depth);
        boolean match = false;
        if (extraSymbols != null)
        {
          match = containsChar(extraSymbols,testedSymbol);
        }
        else
        {
          match = testedSymbol==prefix;
        }
        if (!match) break;
        
        depth++;
      }
      
      if (requireSpace)
      {
        // The prefix symbols must be followed by a space.
        if (!(depth < line.trim().length() && line.charAt(depth) == ' '))
        {
          continue;
        }
      }
      
      StringBuilder sb = new StringBuilder(line.length());
      for (int i=0; i < depth; i++)
      {
        // Repeat the replacement string once per prefix symbol.
        sb.append(replaceStr);
      }
      String replacedStr = line.substring(depth);
      // Allow user to handle the mapping of tags...
      if (mapper != null) replacedStr=mapper.transform(replacedStr);
      // Prepend the mapped line with the replacement symbol sequence. 
      line = sb.toString()+replacedStr;
      
      break; // break loop for prefix seek
    }

    postLines.add(line);
  }
  
  return joinLines(postLines);
}

/**
 * Replaces the sections of the given tag with the mapped content of their first group, or removes them if no mapper is given.
 */
public static String replaceDoubledTag(final String t, String tag, StringMapper mapper)
{
  Pattern pat =Pattern.compile("<"+tag+"[^>]*>(.*?)</"+tag+">",Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
  Matcher matcher = pat.matcher(t);
  StringBuilder sb = new StringBuilder(t.length()*2);
  
  int start = 0;
  while (matcher.find())
  {
    // Add in the string between the matching sections.
    sb.append(t,start,matcher.start());
    // Add any mapped content instead of the section.
    
    if (mapper != null)
    sb.append(mapper.transform(matcher.group(1)));
    
    start = matcher.end();
  }
  
  sb.append(t.substring(start));
  
  return sb.toString();
}



  
}
