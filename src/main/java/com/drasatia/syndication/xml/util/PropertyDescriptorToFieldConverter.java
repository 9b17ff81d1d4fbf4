/*
 * Converts a syndication PropertyDescriptor into an engine content-type Field, calling itself for
 * nested descriptors so the output mirrors the descriptor tree. Map descriptors become a complex
 * type holding one field per child. List descriptors reuse their element's field, flagged as an
 * array. Selection descriptors become enumerations, and every other descriptor is mapped from its
 * Java class to a scalar type, with text as the fallback.
 */
package com.drasatia.syndication.xml.util;

import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.Link;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.MultipleSelectionPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.domain.collection.CollectionValue;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import neo.xredsys.content.type.ComplexImpl;
import neo.xredsys.content.type.EnumerationImpl;
import neo.xredsys.content.type.Field;
import neo.xredsys.content.type.FieldImpl;
import neo.xredsys.content.type.LinkImpl;
import neo.xredsys.content.type.Option;
import neo.xredsys.content.type.OptionImpl;
import neo.xredsys.content.type.TypeImpl;

import org.apache.commons.lang.Validate;

/**
 * Class responsible for converting PropertyDescriptors in to Field beans.
 */
public class PropertyDescriptorToFieldConverter {

	/**
	 * Create a Field (Engine object)  based on the provide PropertyDescriptor (Syndication object)
	 * 
	 * @param pPropertyDescriptor the property descriptor to map to field
	 * @return a representation of property descriptor as content type field
	 */
	public static Field createField(PropertyDescriptor pPropertyDescriptor) {
		
		// A null descriptor fails here with an IllegalArgumentException, and a null child or
		// element descriptor fails the same way in the recursive call.
		Validate.notNull(pPropertyDescriptor, "PropertyDescriptor is null");
				
		FieldImpl field = new FieldImpl(pPropertyDescriptor.getName());
		field.setLabel(pPropertyDescriptor.getLabel());
		field.setDescription(pPropertyDescriptor.getDescription());
		
		// handle map
		if (pPropertyDescriptor instanceof MapPropertyDescriptor) {
			MapPropertyDescriptor mapPropertyDescriptor = (MapPropertyDescriptor) pPropertyDescriptor;
			ComplexImpl complex = new ComplexImpl();
						
			for (PropertyDescriptor propertyDescriptor : mapPropertyDescriptor.getChildPropertyDescriptors()) {
				complex.addField(createField(propertyDescriptor));
			}
			
			field.setType(complex);
		}
		// handle list
		else if (pPropertyDescriptor instanceof ListPropertyDescriptor) {
			ListPropertyDescriptor listPropertyDescriptor = (ListPropertyDescriptor) pPropertyDescriptor;						
			// The field built above is discarded, so the result carries the element descriptor's
			// name, label and description rather than the list's. For example, a list of String
			// elements yields a TEXT field with the array flag set.
			field = (FieldImpl)createField(listPropertyDescriptor.getElementDescriptor());
			field.setArray(true);
		}
		// handle single / multiple selection
		else if ((pPropertyDescriptor instanceof SingleSelectionPropertyDescriptor && String.class.equals(pPropertyDescriptor.getType())) || 
			     pPropertyDescriptor instanceof MultipleSelectionPropertyDescriptor) {
			// Any multiple selection reaches this branch, but a single selection reaches it only
			// when its type is String. A single selection over Boolean, say, falls through to the
			// type mapping below.
			EnumerationImpl enumeration = new EnumerationImpl();
			List<EnumerationOption> enumerationOptions;
			
			if (pPropertyDescriptor instanceof SingleSelectionPropertyDescriptor) {
				enumerationOptions = ((SingleSelectionPropertyDescriptor)pPropertyDescriptor).getOptions();
				enumeration.setMultiple(false);
			}
			else {
				enumerationOptions = ((MultipleSelectionPropertyDescriptor)pPropertyDescriptor).getOptions();
				enumeration.setMultiple(true);
			}

			List<Option> options = new ArrayList<Option>(enumerationOptions.size());

			for (EnumerationOption enumerationOption : enumerationOptions) {
				// Null options are dropped, so three options with one null produce an enumeration
				// of two.
				if (enumerationOption == null) {
					continue;
				}
				
				OptionImpl option = new OptionImpl();
				// Option values are stored in their string form, whatever their original type.
				option.setValue(enumerationOption.getValue().toString());
				option.setLabel(enumerationOption.getLabel());
				option.setDescription(enumerationOption.getDescription());

				options.add(option);
			}
			
			enumeration.setOptions(options.toArray(new Option[options.size()]));
			field.setType(enumeration);
		}
		else {  // handle everything else
			// Types are matched by exact class equality, so a subclass of a listed type does not
			// match and ends up as text.
			Class<?> type = pPropertyDescriptor.getType();
			
			// note differences in xRedSys and Syndication data type
			// hence not possible to switch on class type 
			
			if (String.class.equals(type)) {
				field.setType(new TypeImpl(TypeImpl.TEXT));
				field.setMimetype(pPropertyDescriptor.getMimetype());
			}
			else if (Boolean.class.equals(type)) {
				field.setType(new TypeImpl(TypeImpl.BOOLEAN));
			}
			else if (Date.class.equals(type)) {
				field.setType(new TypeImpl(TypeImpl.DATE));
			}
			else if (BigDecimal.class.equals(type)) {
				field.setType(new TypeImpl(TypeImpl.NUMBER));
			}
			else if (URI.class.equals(type)) {
				field.setType(new TypeImpl(TypeImpl.URI));
			}
			else if (Link.class.equals(type)) {
				// A Link gets a dedicated link type instead of a TypeImpl constant.
				field.setType(new LinkImpl());
			}
	        else if (CollectionValue.class.equals(type)) {
	        	field.setType(new TypeImpl(TypeImpl.COLLECTION));
	        }
			else {  // we fallback to string for everything else
				// Unmatched classes, including a null type, are stored as text and keep the
				// descriptor's mimetype.
				field.setType(new TypeImpl(TypeImpl.TEXT));
				field.setMimetype(pPropertyDescriptor.getMimetype());
			}
		}
		
		return field;
	}

}
