/*
 * Exports pools of type inbox under an inbox root element.
 */
package com.drasatia.syndication.xml.exporters;

public class InboxExporter extends ListPoolExporter 
{
   public InboxExporter()
   {
      super("inbox", "inbox");
   }
}
