/*
 * Shows the message that the XML split succeeded, on the UI thread. XmlSplitListener.logStatus
 * posts it.
 */
package com.miroro.fora;

public class XmlSplitSuccessTask implements Runnable
{
    public final XmlSplitListener xmlSplitListener;

    public XmlSplitSuccessTask(XmlSplitListener xmlSplitListener)
    {
        this.xmlSplitListener = xmlSplitListener;
    }

    @Override
    public void run()
    {
        xmlSplitListener.splitPartSizeListener.splitFileSelectedListener.mediaWikiInfoListener.splitTypeListener.listener.app.showMessage(
                null,
                "Success",
                "Splitting the XML file was successful");
    }
}
