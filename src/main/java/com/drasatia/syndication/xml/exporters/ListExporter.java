/*
 * Exports pools of type list under a list root element.
 */
package com.drasatia.syndication.xml.exporters;

public class ListExporter extends ListPoolExporter 
{
   public ListExporter()
   {
      super("list", "list");
   }
}
