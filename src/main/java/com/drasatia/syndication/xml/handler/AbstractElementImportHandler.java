package com.drasatia.syndication.xml.handler;

import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.AreaDescriptor;
import com.drasatia.domain.index.Element;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.field.FieldImporterFactory;
import com.drasatia.syndication.xml.handler.field.SummaryFieldImporterFactory;
import com.drasatia.syndication.xml.spi.ImportHandlerSpi;
import com.drasatia.syndication.xml.util.PropertyDescriptorToFieldConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neo.xredsys.content.type.Field;

import org.apache.commons.lang.Validate;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles import of nested elements, like a body area containing a couple of paragraphs. These
 * nested elements have a type and a list of optional properties as defined by the area
 * descriptor.
 * 
 * Subclasses must provide a supported list of element names e.g. body or paragraph and an instance
 * of that item, which is then added to the {@link #mParentArea} after all contained fields have
 * been imported.
 * 
 */
abstract class AbstractElementImportHandler<T extends Element> extends AbstractImportHandler {

	private final ImportHandler mParentImportHandler;

	protected final Area mParentArea;

	/**
	 * The item to be added to the parent area.
	 */
	protected T mElement;

	/**
	 * A map containing the optional property values of {@link Property#getOptions()}.
	 */
	protected Map<String, Object> mOptions;

	/**
	 * Initialises this handler with a parent import handler, to which rollbacks are delegated.
	 * 
	 * @param pParentImportHandler the parent xml handler
	 * @param pProvider the provider
	 * @param pImportConfiguration the import configuration
	 * @param pSAXConfiguration the sax configuration
	 * @param pParentArea (item) the area that is populated, not null
	 * @throws IllegalArgumentException if <code>pParentImportHandler</code> or
	 *             <code>pParentArea</code> is <code>null</code>
	 */
	protected AbstractElementImportHandler(final ImportHandler pParentImportHandler,
			final ImportHandlerSpi pProvider, final XMLImportConfiguration pImportConfiguration,
			final SAXConfiguration pSAXConfiguration, final Area pParentArea) {
		super(pProvider, pImportConfiguration, pSAXConfiguration);

		Validate.notNull(pParentImportHandler, "parent import handler is null");
		Validate.notNull(pParentArea, "parent area is null");

		mParentImportHandler = pParentImportHandler;
		mParentArea = pParentArea;
	}

	/**
	 * Rollback is never handled locally; it always goes to the parent handler given at
	 * construction.
	 */
	public final void rollback() {
		mParentImportHandler.rollback();
	}

	/**
	 * Creates an instance of the item and an new options map (if the former was created, ie
	 * {@link #mElement} is NOT <code>null</code>).
	 */
	@Override
	protected final void handleStartElement(final String pNamespaceURI,
			final String pLocalName, final Attributes pAttributes) throws SAXException {
		// Any previous element and options are replaced here; a null result means this start tag
		// adds nothing, and mOptions is left as it was.
		mElement = createElement(pNamespaceURI, pLocalName, pAttributes);

		if (mElement != null) {
			// A fresh map per element, so options of one element never leak into the next; the map
			// is handed to the option handler and later to the Property.
			mOptions = new HashMap<String, Object>();
		}
	}

	/**
	 * Creates the item to be added to {@link #mParentArea} after all contained fields have been
	 * parsed.
	 * 
	 * @param pNamespaceURI (item) the namespace
	 * @param pLocalName (item) the local name
	 * @param pAttributes (item) the attributes
	 * @return the item (an element in an area) to be created
	 * @throws SAXException any application defined exception
	 */
	protected abstract T createElement(final String pNamespaceURI, final String pLocalName,
			final Attributes pAttributes) throws SAXException;

	/**
	 * Creates a child handler that handles the option fields of the area, if any.
	 * 
	 * @return a handler that manages the option fields of the area or null if no element exists
	 */
	protected final ImportHandler createOptionImportHandler() {
		// Without an element there is no options map to fill, so no option handler is offered.
		if (mElement == null) {
			return null;
		}

		final AreaDescriptor areaDescriptor = mParentArea.getDescriptor();
		final MapPropertyDescriptor propertyDescriptors = areaDescriptor.getOptionPropertyDescriptor();
		// An area without an option descriptor still gets a handler, but with no fields to import
		// into.
		List<Field> fields = Collections.emptyList();

		if (propertyDescriptors != null) {
			// Sized from the child descriptor count; the loop then adds one field per descriptor.
			fields = new ArrayList<Field>(propertyDescriptors.getChildPropertyDescriptors().size());

			for (final PropertyDescriptor propertyDescriptor : propertyDescriptors) {
				fields.add(PropertyDescriptorToFieldConverter.createField(propertyDescriptor));
			}
		}

		final FieldImporterFactory factory =
				new SummaryFieldImporterFactory(mImportConfiguration, mSAXConfiguration);

		// The handler writes into mOptions itself, so option values appear in the map used at end
		// element.
		return new OptionFieldImportHandler(mImportConfiguration, mSAXConfiguration, mOptions, fields, factory);
	}

	/**
	 * Adds an item to {@link #mParentArea}.
	 */
	@Override
	protected void handleEndElement(final String pNamespaceURI, final String pLocalName)
			throws SAXException {
		if (mElement != null) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug(String.format("adding element: %s to area: %s, number of options: %d",
						mElement.getDescriptor().getName(), mParentArea.getDescriptor().getName(),
						mOptions.size()));

				for (final Map.Entry<String, Object> option : mOptions.entrySet()) {
					mLogger.debug(String.format("option name: %s, value: %s", option.getKey(), option
							.getValue()));
				}
			}

			// The same options map filled by the option handler becomes the element's options in
			// the area.
			mParentArea.add(new Property(mElement, mOptions));

			// Both are cleared so a later end tag without a new element adds nothing twice.
			mElement = null;
			mOptions = null;
		}
	}

}
