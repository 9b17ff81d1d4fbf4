/*
 * Imports one section index page from an XML element, either creating the page or updating an
 * existing one. The start tag finds the section, chooses the page, resolves the layout group and
 * locks the page. Child handlers then fill the shared group and the options map. The end tag
 * copies the options into the group, stores it through the transaction and releases the lock.
 * State passes through fields from handleStartElement to createChildHandlers to handleEndElement,
 * so the three must run in that order for each element; cleanup and rollback release a lock that
 * an aborted import left held.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.field.SummaryFieldImporterFactory;
import com.drasatia.syndication.xml.spi.ImportHandlerSpi;
import com.drasatia.syndication.xml.util.PropertyDescriptorToFieldConverter;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import neo.util.StringUtil;
import neo.xredsys.api.IndexPage;
import neo.xredsys.api.IndexPageTransaction;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.Section;
import neo.xredsys.api.Type;
import neo.xredsys.content.layout.LayoutGroupDefinitionManager;
import neo.xredsys.content.type.Field;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SectionPageImportHandler extends AbstractImportHandler {
    private static final String NAME = "name";
    private static final String LAYOUT_NAME = "layout-name";
    private static final String ACTION="action";
    private static final String REMOVE="remove";
    /**
     * Default for the action attribute when it is absent; any value other than remove edits the
     * existing group in place.
     */
    public static final String REPLACE = "replace";
	/**
	 * Attribute parsed by Timestamp.valueOf, so it must use the JDBC form yyyy-mm-dd
	 * hh:mm:ss[.f...] or an IllegalArgumentException escapes handleStartElement.
	 */
	public static final String ACTIVE_DATE = "activatedate";
	
	/**
	 * Set once the page is locked and cleared after release, so a non-null value means this
	 * handler owns a lock.
	 */
	private IndexPageTransaction mIndexPageTransaction;
	/**
	 * True when an existing page was found; at the end tag it selects update() over create().
	 */
	private boolean mUpdate;
	/**
	 * Group that the area child handler fills; null means no child handlers are created and
	 * nothing is stored into it.
	 */
	private Group mGroup;
	/**
	 * Options collected by the root-group option handler; they are merged into mGroup and then
	 * cleared at each end tag, so they never leak into the next page.
	 */
	private final Map<String, Object> mOptions = new HashMap<String, Object>();
	private String mAction;
	
	public SectionPageImportHandler(ImportHandlerSpi pProvider,
			XMLImportConfiguration pImportConfiguration,
			SAXConfiguration pSAXConfiguration) {
		super(pProvider, pImportConfiguration, pSAXConfiguration);
	}

	@Override
	public void cleanup() {
		// Acts only while the lock is still held; the finally block drops the references even when
		// release throws.
		if (mIndexPageTransaction != null && mIndexPageTransaction.isLocked()) {
			try {
				mIndexPageTransaction.release();
			} catch (Exception e) {
				mLogger.error("Error while releasing lock of IndexPage with id: " + mIndexPageTransaction.getId(), e);
			} finally {
				mIndexPageTransaction = null;
				mGroup = null;
			}
		}
	}

	@Override
	public void rollback() {
		cleanup();
	}

	@Override
	protected void handleStartElement(String pNamespaceURI, String pLocalName,
			Attributes pAttributes) throws SAXException {
		final String name = pAttributes.getValue(NAME);
		final String layoutName = pAttributes.getValue(LAYOUT_NAME);
		final Timestamp activeDate= StringUtils.isNotBlank(pAttributes.getValue(ACTIVE_DATE))?Timestamp.valueOf(pAttributes.getValue(ACTIVE_DATE)):null;
		// A missing action attribute falls back to replace.
		mAction = pAttributes.getValue(ACTION);
		if (mAction == null) {
			mAction = REPLACE;
		}
		
		Section section;
		try {
			section = new UniqueSectionReference(this, getAPI().getObjectLoader(), mImportConfiguration, pAttributes).getSection();
		}catch (NoSuchObjectException e) {
			// The missing section is reported and the method returns before locking, so no
			// transaction exists and handleEndElement stores nothing.
			error("Section is not found", e);
			return;
		}catch (Exception e) {
			throw new SAXException("Error in retrieving section", e);
		}
		
		// Staged defaults to false; when true the page is looked up, and later typed, as a
		// frontpageDraft page.
		final boolean staged = StringUtil.getBoolean(pAttributes.getValue("staged"), false);
		IndexPage indexPage = retrieveIndexPage(name, staged, section);
		GroupDescriptor groupDescriptor = retrieveGroupDescriptor(layoutName);
		
		if(indexPage == null) {
			mUpdate = false;
			// A new page has no group to inherit, so it needs layout-name.
			if (groupDescriptor == null) {
				throw new SAXException(
						String.format("index-page \"%s\" is not found and layout-name is not specified", name));
			}
			indexPage = getAPI().getObjectFactory().createIndexPage();
			mGroup = new Group(groupDescriptor);
		} else {
			mUpdate = true;
			if (REMOVE.equals(mAction)) {
				// Remove starts from an empty Group, which may take a new layout from layout-name
				// or keep the page's current descriptor.
				mGroup = new Group(groupDescriptor == null ? indexPage.getElements().getDescriptor()
						: groupDescriptor);
			}else {
				// Any other action edits the page's existing group, so a layout-name given here
				// must name that same descriptor.
				if (groupDescriptor != null && !indexPage.getElements().getDescriptor().equals(groupDescriptor)) {
					throw new SAXException("Changing layout-name is not allowed when action is not remove.");
				}
				
				mGroup = indexPage.getElements();
			}
		}
		
		try {
		    // Lock failures are reported, not thrown; mIndexPageTransaction then stays null, mGroup is
		    // dropped so no child is parsed into it, and handleEndElement stores nothing.
		    mIndexPageTransaction = (IndexPageTransaction) indexPage.lock();
		    if(staged){
		    	mIndexPageTransaction.setType(getDraftType());
		    }    
		    if(activeDate!=null) {
		    	mIndexPageTransaction.setActivateDate(activeDate);
		    }
		    // Section and name are set only on new pages; an existing page keeps both.
		    if(!mUpdate){
		    	mIndexPageTransaction.setSectionId(section.getId());	
				mIndexPageTransaction.setName(name);
		    }
		} catch (Exception e) {
		    error("Error while locking index page with id=" + indexPage.getId() + ". Will retry import later.", e);
		    mGroup = null;
		}
	}

	/**
	 * Returns null for a blank name; otherwise the name must match a root layout group of the
	 * configured publication, or a SAXException is thrown.
	 */
	private GroupDescriptor retrieveGroupDescriptor(String pLayoutName)
			throws SAXException {
		GroupDescriptor groupDescriptor = null;
		if (!StringUtils.isBlank(pLayoutName)) {
			LayoutGroupDefinitionManager layoutGroupDefinitionManager = mImportConfiguration
			        .getLayoutGroupDefinitionManager();
			Map<String, GroupDescriptor> layoutGroupDescriptors = layoutGroupDefinitionManager
			        .getLayoutGroupDescriptors(mImportConfiguration.getPublicationId());
			
			groupDescriptor = layoutGroupDescriptors.get(pLayoutName);
			if (groupDescriptor == null) {
				throw new SAXException(String.format("group layout \"%s\" is not found", pLayoutName));
			}
			if (!groupDescriptor.isRoot()) {
				throw new SAXException(String.format("group layout \"%s\" is not a root group", pLayoutName));
			}
		}
		return groupDescriptor;
	}

	/**
	 * When staged, returns the section's first page of the draft type whatever the name; otherwise
	 * a blank name gives the active page and any other name the first page whose name matches
	 * exactly. Returns null when nothing matches.
	 */
	private IndexPage retrieveIndexPage(final String pName, final boolean pStaged, final Section pSection) {
		if(pStaged) {
			Type frontpageDraft = getDraftType();
			Collection<IndexPage> indexPages = pSection.getIndexPages();
			for (IndexPage indexPage : indexPages) {
				// Types are compared by identity with the instance the type manager returns.
				if(indexPage.getType() == frontpageDraft) {
					return indexPage;
				}
			}
		}else {
			if (StringUtils.isBlank(pName)) {
				return pSection.getActiveIndexPage();
			}
		    Collection<IndexPage> indexPages = pSection.getIndexPages();
		    for (IndexPage page : indexPages) {
			if(page.getName().equals(pName)) {
				return page;
			}
		    }
		}
		return null;
	}

	private Type getDraftType() {
		return getAPI().getTypeManager().getType(Type.PoolType, "frontpageDraft");
	}

	@Override
	protected List<? extends ImportHandler> createChildHandlers() {
	    // Without a group, for example after a failed lock, no child handlers are offered.
	    if (mGroup == null) {
	        return Collections.emptyList();
	    }
	    // The area handler writes into mGroup under the current action, and the options handler
	    // writes into mOptions.
	    return Arrays.asList(new AbstractImportHandler[] {
	            new AreaImportHandler(this, mImportConfiguration, mSAXConfiguration, mGroup, mAction),
	            createRootGroupOptionsImportHandler(mGroup.getDescriptor())});
	}
	
	/**
	 * Turns each option property of the group descriptor into a Field; a descriptor without
	 * options gives an empty field list.
	 */
	private OptionFieldImportHandler createRootGroupOptionsImportHandler(GroupDescriptor pGroupDescriptor) {
		List<Field> fieldList = new LinkedList<Field>();
		MapPropertyDescriptor optionDescriptor = pGroupDescriptor.getOptionsDescriptor();
		
		if (optionDescriptor != null) {
			for (final PropertyDescriptor propertyDescriptor : optionDescriptor) {
				fieldList.add(PropertyDescriptorToFieldConverter.createField(propertyDescriptor));
			}
		}
		
		return new OptionFieldImportHandler(mImportConfiguration, mSAXConfiguration, mOptions, fieldList, new SummaryFieldImporterFactory(mImportConfiguration, mSAXConfiguration));
	}
	
	@Override
	protected void handleEndElement(String pNamespaceURI, String pLocalName)
			throws SAXException {
		try {
			if(mIndexPageTransaction != null){
				// Defaults are filled first so that values parsed from the XML take precedence;
				// putAll then overwrites same-named options already on the group.
				populateDefaultValue();
				mGroup.getOptions().putAll(mOptions);
				mOptions.clear();
				mIndexPageTransaction.setElements(mGroup);
				if(mUpdate) {
					mIndexPageTransaction.update();
				}else {
					mIndexPageTransaction.create();
				}
			}
		} catch (Exception e) {
			// A store failure is reported, and the finally block still records the id and releases
			// the lock.
			error("Error while storing section page", e);
		} finally { 
			if(mIndexPageTransaction != null){
				// The id is registered even when storing failed.
				RootImportHandler.addRealId(mIndexPageTransaction);
				try {
					mIndexPageTransaction.release();
				} catch (Exception e) {
					// Unlike cleanup, a release failure here is reported as fatal.
					fatalError("Error while releasing lock of IndexPage with id: " + mIndexPageTransaction.getId(), e);
				} finally {
					mIndexPageTransaction = null;
					mGroup = null;
					mAction = null;
				}
			}
		}
	}
	
	/**
	 * Adds a default only for an option that has no non-null value in mOptions, is not nullable
	 * and has a non-null default. For example, a non-nullable option with default 3 that the XML
	 * omits gets 3, while a nullable one stays absent.
	 */
	private void populateDefaultValue() {
		MapPropertyDescriptor optionDescriptor = mGroup.getDescriptor().getOptionsDescriptor();
		if (optionDescriptor != null) {
			for (PropertyDescriptor propertyDescriptor : optionDescriptor) {
				String optionName = propertyDescriptor.getName();
				Object optionDefaultValue = propertyDescriptor.getDefaultValue();
				if(mOptions.get(optionName) == null && !propertyDescriptor.isNullable()
						&& optionDefaultValue != null) {
					mOptions.put(optionName, optionDefaultValue);
				}
			}
		}
	}
}
