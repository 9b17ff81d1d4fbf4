/*
 * Imports the shared item document plus one picture article whose binary points at a file in the
 * run directory. It then reads the statistics at three depths: per outcome, per type folder under
 * one outcome, and per message under one outcome and type. Last, it asks for the filed copies that
 * carry a given message.
 */
package com.drasatia.syndication.statistics;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

import com.drasatia.syndication.PluginRun;
import com.drasatia.syndication.statistics.StatisticsUtil.Statistic;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.filter.ContentWriterFilterTest;

/**
 * Statistics over the copies an import run from the start filed under the content directory.
 */
public class StatisticsUtilTest {
    /**
     * A fresh plug-in run for each test, giving the directories and the import and component
     * helpers used below.
     */
    @Rule
    public PluginRun mRun = new PluginRun();

    /** @return the statistics as "label=count;" sorted by label (folders come in any order) */
    private static String counts(Collection<Statistic> pStatistics) {
        // Sorting the formatted entries makes the result independent of the collection's order,
        // e.g. the three outcome folders always compare as "error=1;success=3;warning=0;".
        return pStatistics.stream().map(s -> s.getLabel() + "=" + s.getCount() + ";").sorted().collect(Collectors.joining());
    }

    @Test
    public void countsCopiesPerOutcomeContextAndMessageButNotBinaries() throws Exception {
        // The file must exist before the import, since the picture article's binary field names
        // its absolute path.
        File picture = new File(mRun.dir("."), "pic.png");
        FileUtils.writeByteArrayToFile(picture, new byte[] {1, 2, 3});
        // Inserts the picture article before the closing root tag, so it is imported in the same
        // document as the shared items.
        mRun.importFile("items.xml", ContentWriterFilterTest.ITEMS.replace("</drasatia>",
                "<article source=\"wire\" sourceid=\"3\" type=\"picture\"><field name=\"binary\" title=\"pic.png\">"
                + picture.getAbsolutePath() + "</field></article></drasatia>"));
        XMLImportConfiguration config = (XMLImportConfiguration) mRun.component("/com/drasatia/syndication/import/Default");

        // With outcome and type both null, the counts are per outcome folder; the warning folder
        // exists but holds no copy.
        assertEquals("error=1;success=3;warning=0;", counts(StatisticsUtil.getStatistics(config, null, null)));
        // Filing a copy makes its type folder under each outcome.
        assertEquals("article_news=1;article_picture=0;section=0;", counts(StatisticsUtil.getStatistics(config, "error", "")));
        assertEquals("article_news=1;article_picture=1;section=1;", counts(StatisticsUtil.getStatistics(config, "success", null)));
        // A copy filed without a message is counted under this placeholder label.
        assertEquals("--no message--=1;", counts(StatisticsUtil.getStatistics(config, "success", "article_picture")));
        String message = "No relation type with name \"NOSUCH\" found";
        // The error copy of type news is grouped under its message text.
        assertEquals(message + "=1;", counts(StatisticsUtil.getStatistics(config, "error", "article_news")));
        // The first file returned for that message is the failing copy, filed as wire_2.xml.
        assertEquals("wire_2.xml", StatisticsUtil.getFilesWithMessage(config, "error", "article_news", message)
                .iterator().next().getName());
    }
}
