/*
 * Builds a complete XHTML page as one string from the given pieces, written in a fixed order. The
 * head gets the title and fixed meta tags, then inline scripts, then inline styles, and the body
 * gets optional id and style attributes around the content.
 */
package app.core;

public class HtmlBuilder {

	/**
	 * Output order is scriptBlock, then each non-null entry of scripts, then each non-null entry
	 * of blocks as a style, then styleBlock1 to styleBlock3. Later styles win over earlier ones of
	 * equal specificity, so this order sets precedence. Null arrays and null entries are skipped.
	 * Title and content are not checked, so a null there is written as the text null by
	 * StringBuilder.
	 */
	public static String buildHtmlPage(String title, String scriptBlock, String[] scripts, String[] blocks, String styleBlock1, String styleBlock2, String styleBlock3, String articleID, String articleStyles, String content) {
		// The initial capacity of 1024 only reduces regrowth; longer pages still build.
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">").append("\n");
		sb.append("<html>").append("\n");
		sb.append("<head>").append("\n");
		sb.append("<title>").append(title).append("</title>").append("\n");
		sb.append("<meta name=\"Generator\" content=\"Fora Dictionary Pro\">").append("\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">").append("\n");		
		sb.append("<meta name=\"viewport\" content=\"width=device-width, height=device-height, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no, shrink-to-fit=no\"/>").append("\n");
		if ( scriptBlock != null ) {
			sb.append("<script type=\"text/javascript\">").append(scriptBlock).append("</script>").append("\n");
		}
		if ( scripts != null ) {
			for (String block : scripts) {
				if ( block != null ) {
					sb.append("<script type=\"text/javascript\">").append(block).append("</script>").append("\n");
				}
			}
		}
		if ( blocks != null ) {
			for (String block : blocks) {
				if ( block != null ) {
					sb.append("<style type=\"text/css\">").append(block).append("</style>").append("\n");
				}
			}
		}
		if ( styleBlock1 != null ) {
			sb.append("<style type=\"text/css\">").append(styleBlock1).append("</style>").append("\n");
		}
		if ( styleBlock2 != null ) {
			sb.append("<style type=\"text/css\">").append(styleBlock2).append("</style>").append("\n");
		}
		if ( styleBlock3 != null ) {
			sb.append("<style type=\"text/css\">").append(styleBlock3).append("</style>").append("\n");
		}
		sb.append("</head>").append("\n");
		// The tag is left open so the optional id and style attributes can be added before the
		// closing bracket.
		sb.append("<body");
		if ( articleID != null ) {
			sb.append(" id=\"").append(articleID).append("\"");
		}
		if ( articleStyles != null ) {
			sb.append(" style=\"").append(articleStyles).append("\"");
		}
		sb.append(">").append("\n");
		sb.append(content).append("\n");
		sb.append("</body>").append("\n");
		sb.append("</html>");
		return sb.toString();
	}

}
