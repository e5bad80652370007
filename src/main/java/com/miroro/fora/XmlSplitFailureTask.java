/*
 * Shows the XML splitting failure message with the splitter's text. XmlSplitListener.logAt posts
 * it to the UI thread.
 */
package com.miroro.fora;

public class XmlSplitFailureTask implements Runnable
{
    public final XmlSplitListener xmlSplitListener;
    public final String message;

    public XmlSplitFailureTask(XmlSplitListener xmlSplitListener, String message)
    {
        this.xmlSplitListener = xmlSplitListener;
        this.message = message;
    }

    @Override
    public void run()
    {
        xmlSplitListener.splitPartSizeListener.splitFileSelectedListener.mediaWikiInfoListener.splitTypeListener.listener.app.showMessage(
                null,
                "Failure",
                "Splitting the XML file was failed: \n" + message);
    }
}
