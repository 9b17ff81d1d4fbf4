/*
 * Keeps the registered export configurations and picks the ones whose watched section ids cover a
 * given object. An article is matched through each of its sections, a section through itself, and
 * a pool through its section; any other object gets every configuration. Each lookup rebuilds a
 * map from section id to configurations out of getSectionsAsSet, so the list is the only state
 * kept between calls. Matches are gathered in a HashSet, so configurations that are equal by
 * ExportConfiguration.equals (same publication id, export URI, name and section set) count as one.
 */
package com.drasatia.syndication.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.Pool;
import neo.xredsys.api.Section;

public class ExportConfigurationHandler {

    private List<ExportConfiguration> mConfigurations = new ArrayList<ExportConfiguration>();

    void addConfiguration(ExportConfiguration pConfiguration) {

        mConfigurations.add(pConfiguration);
    }

    List<ExportConfiguration> getAllExportConfigurations() {

        // Returns the live list rather than a copy, so callers see later additions.
        return mConfigurations;
    }

    List<ExportConfiguration> getExportConfigurations(IOObject pObject) {

        Set<ExportConfiguration> configurations = new HashSet<ExportConfiguration>();

        if (pObject instanceof Article) {
            Article article = (Article) pObject;
            findExportConfigurations(article, configurations);
        } else if (pObject instanceof Section) {
            Section section = (Section) pObject;
            findExportConfigurations(section, configurations);
        } else if (pObject instanceof Pool) {
            Pool pool = (Pool) pObject;
            findExportConfigurations(pool.getSection(), configurations);
        } else {
            // fall back to dumping the whole shebang
            configurations.addAll(getAllExportConfigurations());
        }

        // The copy is unmodifiable, and its order follows HashSet iteration rather than the order
        // in which configurations were registered.
        return Collections.unmodifiableList(new ArrayList<ExportConfiguration>(
                configurations));
    }

    private void findExportConfigurations(Article pObject,
            Set<ExportConfiguration> pConfigurations) {

        Section[] sections;
        Section parent;
        Map<Integer, List<ExportConfiguration>> configs = new HashMap<Integer, List<ExportConfiguration>>();

        for (ExportConfiguration configuration : mConfigurations) {
            findConfigurationsForIds(configuration.getSectionsAsSet(),
                    configuration, configs);
        }

        sections = pObject.getSections();

        // Each section is walked up to its root, so a configuration watching an ancestor matches
        // too: an article in section 7 whose parent is 3 picks up configurations watching 7 or 3.
        for (Section section : sections) {
            parent = section;

            while (parent != null) {

                if (configs.containsKey(parent.getId())) {
                    pConfigurations.addAll(configs.get(parent.getId()));
                }

                parent = parent.getParent();
            }
        }
    }

    private void findExportConfigurations(Section pSection,
            Set<ExportConfiguration> pConfigurations) {
        Section parent;
        Map<Integer, List<ExportConfiguration>> configs = new HashMap<Integer, List<ExportConfiguration>>();

        for (ExportConfiguration configuration : mConfigurations) {
            findConfigurationsForIds(configuration.getSectionsAsSet(),
                    configuration, configs);
        }

        parent = pSection;

        // The walk ends when getParent returns null, which is at the root.
        while (parent != null) {

            if (configs.containsKey(parent.getId())) {
                pConfigurations.addAll(configs.get(parent.getId()));
            }

            parent = parent.getParent();
        }
    }

    private void findConfigurationsForIds(Set<Integer> pIds,
            ExportConfiguration pConfiguration,
            Map<Integer, List<ExportConfiguration>> pConfigs) {
        List<ExportConfiguration> list;

        for (Integer section : pIds) {
            list = pConfigs.get(section);

            if (list == null) {
                list = new ArrayList<ExportConfiguration>();
                pConfigs.put(section, list);
            }

            // Uses equals, so a configuration equal to one already listed for this id is not added
            // again.
            if (!list.contains(pConfiguration)) {
                list.add(pConfiguration);
            }
        }

    }
}
