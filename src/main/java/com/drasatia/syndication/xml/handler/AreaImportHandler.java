package com.drasatia.syndication.xml.handler;

import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.AreaDescriptor;
import com.drasatia.domain.index.Group;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.field.FieldImporterFactory;
import com.drasatia.syndication.xml.handler.field.SummaryFieldImporterFactory;
import com.drasatia.syndication.xml.util.PropertyDescriptorToFieldConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import neo.xredsys.content.type.Field;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Area import handler is responsible for parsing <code>area</code> element.
 * 
 */
class AreaImportHandler extends AbstractImportHandler
{
	
	/** The name attribute	 */
	private static final String NAME = "name";
	
	/** The parent import handler */
	private final ImportHandler mParentImportHandler;

	/** The group for which areas are to be created */
	private final Group mGroup;

	/** The area that is parsed */
	private Area mArea;
	
	/** Action that is work on the group */
	private final String mAction;

	/**
	 * Constructor
	 * 
	 * @param pParentImportHandler The parent import handler
	 * @param pImportConfiguration the import configuration
	 * @param pSAXConfiguration the SAX configuration
	 * @param pGroup the group
	 * @param pAction the action
	 */
	public AreaImportHandler(final ImportHandler pParentImportHandler,
			final XMLImportConfiguration pImportConfiguration,
			final SAXConfiguration pSAXConfiguration, 
			final Group pGroup,
			final String pAction)
	{
		// The anonymous provider decides which elements this handler claims; only "area" in the
		// 2009 import namespace is accepted, whatever the attributes.
		super(new AbstractImportHandler.ProviderStub("Drasatia AS", "1.0", "Import's area")
		{
			@Override
			public boolean supportsElement(final String pNamespaceURI, final String pLocalName,
					final Attributes pAttributes)
			{
				return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
						&& "area".equals(pLocalName);
			}
		}, pImportConfiguration, pSAXConfiguration);
		mParentImportHandler = pParentImportHandler;
		mGroup = pGroup;
		mAction = pAction;
	}
	
	/**
	 * Constructor
	 * 
	 * @param pParentImportHandler The parent import handler
	 * @param pImportConfiguration the import configuration
	 * @param pSAXConfiguration the SAX configuration
	 * @param pGroup the group
	 */
	public AreaImportHandler(final ImportHandler pParentImportHandler,
			final XMLImportConfiguration pImportConfiguration,
			final SAXConfiguration pSAXConfiguration, 
			final Group pGroup)
	{
		// Without an action the area is never cleared, so imported children are added to what it
		// already holds.
		this(pParentImportHandler, pImportConfiguration, pSAXConfiguration, pGroup, null);
	}
	


	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.AbstractImportHandler#rollback()
	 */
	@Override
	public void rollback()
	{
		// Rollback is passed to the parent rather than handled here, so undoing an area undoes the
		// whole enclosing import.
		mParentImportHandler.rollback();
	}
	

	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.AbstractImportHandler#handleStartElement(java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	protected void handleStartElement(final String pNamespaceURI, final String pLocalName,
			final Attributes pAttributes)
			throws SAXException
	{
		final String name = pAttributes.getValue(NAME);
		// Reset first so a failed lookup never leaves the area from a previous element in place.
		this.mArea = null;
		
		if (!StringUtils.isBlank(name)) {
			final List<Area> areas = this.mGroup.getAreas();
			
			// The loop does not stop at the first hit; if several areas match the name
			// case-insensitively, the last one wins.
			for (Area area : areas) {
				if (area.getDescriptor().getName().equalsIgnoreCase(name)) {
					this.mArea = area;
				}
			}
		}
		
		// A blank or missing name also ends here, reporting the name as null or blank in the
		// message.
		if (this.mArea == null) {
			throw new SAXException(String.format("Area with name \"%s\" is not found", name));
		}
		
		// Clearing happens only for the exact, case-sensitive action "replace"; any other value,
		// including null, keeps existing content.
		if ("replace".equals(this.mAction)) {
			this.mArea.clear();
		}
	}

	
	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.AbstractImportHandler#createChildHandlers()
	 */
	@Override
	protected List<? extends ImportHandler> createChildHandlers()
	{
		// Guards against being asked for children after the end element has reset the area.
		if (this.mArea == null) {
			// When the current area is null, we do not have any child handlers.
			return Collections.emptyList();
		}
		
		// The order of child handlers is the order in which they are offered each nested element;
		// the option handler comes first.
		return Arrays.asList(createOptionImportHandler(), 
				new GroupImportHandler(this, this.mImportConfiguration, this.mSAXConfiguration, mArea),
				new ListReferenceImportHandler(this, this.mImportConfiguration, this.mSAXConfiguration, mArea),
				new ContentReferenceImportHandler(this, this.mImportConfiguration, this.mSAXConfiguration, mArea));
	}
	
	
	/**
	 * Convenience method for creating an option import handler who could handle options for current
	 * area. If there was no options for the area, the returning import handler will just ignore the
	 * parsed element.
	 * 
	 * @return an import handler for options
	 */
	protected final ImportHandler createOptionImportHandler()
	{
		final AreaDescriptor areaDescriptor = mArea.getDescriptor();
		// Options are looked up under the descriptor key "current"; if none exist the field list
		// stays empty and options are ignored.
		final MapPropertyDescriptor propertyDescriptors = areaDescriptor.getOptionPropertyDescriptor("current");
		List<Field> fields = Collections.emptyList();
		
		if (propertyDescriptors != null) {
			// Sized from the child descriptor count, while the loop iterates the map descriptor
			// itself.
			fields = new ArrayList<Field>(propertyDescriptors.getChildPropertyDescriptors().size());
		
			for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
				fields.add(PropertyDescriptorToFieldConverter.createField(propertyDescriptor));
			}
		}
		
		final FieldImporterFactory factory = 
			new SummaryFieldImporterFactory(this.mImportConfiguration, this.mSAXConfiguration); 
		
		// Parsed option values are written straight into the area's own option map.
		return new OptionFieldImportHandler(this.mImportConfiguration, this.mSAXConfiguration, mArea.getOptions(), fields, factory);
	}
	
	
	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.AbstractImportHandler#handleEndElement(java.lang.String, java.lang.String)
	 */
	@Override
	protected void handleEndElement(final String pNamespaceURI, final String pLocalName)
			throws SAXException
	{
		// Cleared so each area element must resolve its area afresh in its own start element.
		this.mArea = null;
	}
}
