/*
 * Imports a tag structure element. On start it checks the scheme and name attributes and builds a
 * "tag:<scheme>" URI. It creates the structure in the database backend when the registry does not
 * list that scheme, then reads the structure back from the registry. Child tag elements go to one
 * ClassificationTagImportHandler, which gets that structure and a shared list of tags whose
 * references cannot be resolved yet. At the end element, the deferred tags are retried in rounds
 * and any still left are reported as warnings. The child handler receives mTagStructure as it
 * stands when createChildHandlers runs.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.classification.ClassificationException;
import com.drasatia.classification.TagStructure;
import com.drasatia.classification.TagURI;
import com.drasatia.classification.TaggingBackend;
import com.drasatia.classification.TaggingRegistry;
import com.drasatia.common.util.Pair;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.spi.ImportHandlerSpi;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import neo.nursery.GlobalBus;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TagStructureImportHandler extends AbstractImportHandler {
	/**
	 * Set by handleStartElement and left unchanged when resolving the structure throws.
	 */
	private TagStructure mTagStructure;
	private final TaggingBackend mTaggingBackend;
	/**
	 * The registry answers which schemes exist and returns structures, while the backend creates
	 * new ones, so a created structure is read back through the registry.
	 */
	private final TaggingRegistry mTaggingRegistry = (TaggingRegistry) GlobalBus
			.lookupSafe("/com/drasatia/classification/TaggingRegistry");

	/**
	 * Shared with every child handler so that tag references that cannot be resolved yet can be
	 * collected across the whole structure and created at its end.
	 */
	private List<Pair<TagURI, ClassificationTagImportHandler>> mUnresolvedTags;

	public TagStructureImportHandler(ImportHandlerSpi pProvider, XMLImportConfiguration pImportConfiguration,
			SAXConfiguration pSAXConfiguration) {
		super(pProvider, pImportConfiguration, pSAXConfiguration);
		mTaggingBackend = (TaggingBackend) GlobalBus.lookupSafe("/com/drasatia/classification/database/DatabaseBackend");
		// Created once per handler and passed by reference to the child handler, so entries the
		// child adds are visible to the end-element loop here.
		mUnresolvedTags = new ArrayList<Pair<TagURI, ClassificationTagImportHandler>>();
	}

	@Override
	protected void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes)
			throws SAXException {
		String scheme = pAttributes.getValue("scheme");
		// isEmpty treats a missing attribute (null) and "" alike, while a whitespace-only scheme
		// passes the check.
		if (StringUtils.isEmpty(scheme)) {
			error("tag structure scheme cannot be empty", new IllegalStateException());
		}
		String name = pAttributes.getValue("name");
		if (StringUtils.isEmpty(name)) {
			error("tag structure name cannot be empty", new IllegalStateException());
		}
		String description = pAttributes.getValue("description");
		/* Is the scheme already there? */
		try {
			// For example, scheme="topics" gives the URI tag:topics; a scheme that is not valid
			// URI syntax makes URI.create throw IllegalArgumentException, which this catch does
			// not handle.
			mTagStructure = resolveTagStructure(URI.create(String.format("tag:%s", scheme)), name,
					StringUtils.isEmpty(description) ? "" : description);
		} catch (ClassificationException e) {
			error(e.getMessage(), e);
		}
	}

	private TagStructure resolveTagStructure(URI pURI, String pName, String pDescription)
			throws ClassificationException {
		// Existence is decided only by the registry's scheme list, so for an existing scheme the
		// name and description attributes are not applied.
		if (!mTaggingRegistry.getTagSchemes().contains(pURI)) {
			try {
				mTaggingBackend.createTagStructure(pURI, pName, pDescription);
			} catch (ClassificationException | URISyntaxException e) {
				// A creation failure is an error, so no tag of this structure is imported.
				error(e.getMessage(), e);
			}
		}
		// The structure is read back through the registry even after creation, so the result
		// depends on the registry seeing the structure the backend just created.
		return mTaggingRegistry.getTagStructure(pURI);
	}

	@Override
	protected void handleEndElement(String pNamespaceURI, String pLocalName) throws SAXException {
		super.handleEndElement(pNamespaceURI, pLocalName);
		// Deferred tags are retried while that creates any, so chains of later parents resolve.
		for (int left = -1; left != mUnresolvedTags.size();) {
			left = mUnresolvedTags.size();
			List<Pair<TagURI, ClassificationTagImportHandler>> pending = new ArrayList<>(mUnresolvedTags);
			mUnresolvedTags.clear();
			for (Pair<TagURI, ClassificationTagImportHandler> tag : pending) {
				tag.getSecond().handleEndElement(pNamespaceURI, pLocalName);
			}
		}
		// Each tag still in the list after the rounds stop gets exactly one warning.
		for (Pair<TagURI, ClassificationTagImportHandler> tag : mUnresolvedTags) {
			warning("No parent tag found for tag " + tag.getFirst(), null);
		}
	}

	@Override
	protected List<? extends ImportHandler> createChildHandlers() {
		return Arrays.asList(
				new ClassificationTagImportHandler(mTagStructure, mUnresolvedTags, mImportConfiguration, mSAXConfiguration));
	}

}
